/*
 * Serves translated strings as a ResourceBundle backed by one flat open-addressing hash table,
 * which PoCatalog loads when the class is initialized. The table alternates key and translation
 * slots. lookup finds a key by double hashing. handleGetObject passes keys to lookup and returns
 * the first form of plural entries. getKeys walks every occupied key slot. pluralEval picks which
 * plural form applies to a count.
 */
package org.openstreetmap.josm.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Translation_zh_TW extends ResourceBundle {
    /**
     * There are 6481 buckets of two slots each: the key sits at an even index and its value at the
     * next one, giving 12962 slots in all.
     */
    private static final Object[] table = PoCatalog.load(Translation_zh_TW.class, 6481);

    public static final String[] get_msgid_plural_table() {
        return new String[] { "{0} consists of {1} tracks", "Delete {0} relations", "Change {0} objects", "images",
                "ways", "Their version ({0} entries)", "This will change up to {0} objects.", "markers",
                "Change properties of up to {0} objects", "{0} points", "My version ({0} entries)",
                "Simplify Way (remove {0} nodes)", "{0} waypoints", "{0} relations", "Insert new node into {0} ways.",
                "Remove old keys from up to {0} objects", "a track with {0} points", "Move {0} nodes", "{0} routes, ",
                "{0} consists of {1} markers", "Delete {0} ways",
                "The selected nodes are not in the middle of any way.", "nodes",
                "Downloaded plugin information from {0} sites", "{0} members",
                "Add and move a virtual new node to {0} ways",
                "There is more than one way using the nodes you selected. Please select the way also.", "{0} nodes",
                "Delete {0} nodes", "relations", "The selected way does not contain all the selected nodes.", "objects",
                "Merged version ({0} entries)",
                "The selection contains {0} ways. Are you sure you want to simplify them all?", "Delete {0} objects",
                "{0} ways", "Updating properties of up to {0} objects", "points" };
    }

    public Object lookup(String key) {
        // Clearing the sign bit keeps the modulo below non-negative when hashCode is negative.
        int hash_val = key.hashCode() & 0x7fffffff;
        int idx = (hash_val % 6481) << 1;
        Object found = table[idx];
        if (found == null)
            return null;
        if (key.equals(found))
            return table[idx + 1];
        // The step is 1 to 6479 buckets and never zero. For example, hash 6480 gives ((6480 %
        // 6479) + 1) << 1 = 4 slots.
        int hash2 = ((hash_val % 6479) + 1) << 1;
        for (;;) {
            idx += hash2;
            // Wraps past the end. The loop returns only on a matching key or an empty bucket.
            if (idx >= 12962)
                idx -= 12962;
            found = table[idx];
            if (found == null)
                return null;
            if (key.equals(found))
                return table[idx + 1];
        }
    }

    public Object handleGetObject(String key) throws MissingResourceException {
        Object found = lookup(key);
        // Plural entries are String arrays, and this yields their first form.
        return (found instanceof String[] ? ((String[]) found)[0] : found);
    }

    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx = 0;
            {
                // Skips leading empty buckets, so idx starts on the first key or at the end.
                while (idx < 12962 && table[idx] == null)
                    idx += 2;
            }

            public boolean hasMoreElements() {
                if (idx < 12962)
                    return true;
                else
                    return false;
            }

            public Object nextElement() {
                Object key = table[idx];
                // Moving past empty buckets here keeps hasMoreElements accurate after each call.
                do
                    idx += 2;
                while (idx < 12962 && table[idx] == null);
                return key;
            }
        };
    }

    // Plural forms
    public static long pluralEval(long n) {
        // Every count maps to plural form 0.
        return 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }
}
