/*
 * Norwegian Bokmål message bundle whose translations sit in an open-addressing hash table of
 * alternating key and value slots. Lookup uses double hashing. The bundle accessor returns only
 * the first form of plural entries, key enumeration walks the occupied key slots, and pluralEval
 * picks which plural form applies to a count.
 */
package org.openstreetmap.josm.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Norwegian (Bokmål) translation bundle: message table accessor, hashed key
 * lookup, key enumeration and plural rule.
 */
public class Translation_nb extends ResourceBundle {
    /**
     * 6331 pairs fill 12662 slots, with each key at an even index and its value directly after it.
     */
    private static final Object[] table = PoCatalog.load(Translation_nb.class, 6331);

    public static final String[] get_msgid_plural_table() {
        return new String[] {"{0} points","Add and move a virtual new node to {0} ways","Updating properties of up to {0} objects","nodes","{0} ways","Remove old keys from up to {0} objects","Merged version ({0} entries)","objects","{0} nodes","Insert new node into {0} ways.","{0} members","Simplify Way (remove {0} nodes)","Change {0} objects","a track with {0} points","The selected way does not contain all the selected nodes.","The selection contains {0} ways. Are you sure you want to simplify them all?","There is more than one way using the nodes you selected. Please select the way also.","relations","{0} routes, ","{0} relations","ways","Downloaded plugin information from {0} sites","points","{0} waypoints","The selected nodes are not in the middle of any way.","{0} consists of {1} tracks","Their version ({0} entries)","images","My version ({0} entries)","This will change up to {0} objects.","markers","{0} consists of {1} markers","Change properties of up to {0} objects",};
    }

    public Object lookup(String msgid) {
        int hash_val = msgid.hashCode() & 0x7fffffff;
        // The bucket index is doubled because each pair takes two slots; a hash of 6333 lands in
        // bucket 2, which is slot 4.
        int idx = (hash_val % 6331) << 1;
        {
            Object found = table[idx];
            if (found == null)
                return null;
            if (msgid.equals(found))
                return table[idx + 1];
        }
        // The step comes from a second modulus, plus one so it is never zero, doubled to stay on
        // key slots; a hash of 6330 gives a step of 4.
        int incr = ((hash_val % 6329) + 1) << 1;
        for (;;) {
            idx += incr;
            // Probing wraps past the end, and an empty key slot means the message is absent.
            if (idx >= 12662)
                idx -= 12662;
            Object found = table[idx];
            if (found == null)
                return null;
            if (msgid.equals(found))
                return table[idx + 1];
        }
    }
    @Override
    public Object handleGetObject (String msgid) throws MissingResourceException {
        Object value = lookup(msgid);
        // Plural messages are stored as String arrays, and here only the first form is used.
        if (value instanceof String[])
            value = ((String[])value)[0];
        return value;
    }
    @Override
    public Enumeration getKeys() {
        return
            new Enumeration() {
                private int idx = 0;
                {
                    // Skips leading empty slots so idx starts on the first key.
                    while (idx < 12662 && table[idx] == null)
                        idx += 2;
                }
                @Override
                public boolean hasMoreElements() {
                    if (idx < 12662)
                        return true;
                    else
                        return false;
                }
                @Override
                public Object nextElement() {
                    Object key = table[idx];
                    // Moves to the next occupied key slot before handing back the current one.
                    do
                        idx += 2;
                    while (idx < 12662 && table[idx] == null);
                    return key;
                }
            };
    }
    public ResourceBundle getParent() {
        return parent;
    }
    public static long pluralEval(long n) {
        // Form 0 applies only to exactly one, and form 1 applies to every other count, including
        // zero.
        return ((n != 1) ? 1 : 0);
    }

}
