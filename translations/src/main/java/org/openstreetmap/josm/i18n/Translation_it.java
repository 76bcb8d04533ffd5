/*
 * Serves Italian message translations as a ResourceBundle backed by one flat array from
 * PoCatalog.load, read as 9391 key/value slot pairs. lookup finds a key by double hashing over
 * that array, handleGetObject reduces plural entries to their first form, and getKeys walks the
 * occupied slots in array order. pluralEval picks which plural form index a count needs.
 */
package org.openstreetmap.josm.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Translation_it extends ResourceBundle {
	/**
	 * Even indexes hold keys and the following odd index holds the value, so lookup and getKeys
	 * expect exactly 18782 entries; a null key marks an empty slot.
	 */
	private static final Object[] table = PoCatalog.load(Translation_it.class, 9391);

	/**
	 * Lists the source msgids whose translations carry plural forms.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[] { "{0} consists of {1} markers",
				"{0} Plugins successfully downloaded.",
				"{0} objects to modify:", "a track with {0} points",
				"{0} deleted", "Rotate {0} nodes", "{0} objects to add:",
				"{0} conflicts have been <strong>resolved automatically</strong> by purging {0} objects<br> from the local dataset because they are deleted on the server.",
				"Change {0} objects", "This will change up to {0} objects.",
				"{0} tags",
				"Downloaded plugin information from {0} sites",
				"My version ({0} entries)", "objects",
				"Their version ({0} entries)",
				"Remove old keys from up to {0} objects", "{0} nodes",
				"Merged version ({0} entries)", "{0} Authors", "{0} points",
				"points", "{0} objects to delete:", "{0} tracks",
				"The selected way does not contain all the selected nodes.",
				"<html>{0} layers need saving but have no associated file.<br>Either select a file for each of them or discard the changes.<br>Layers without a file:</html>",
				"ways", "Delete {0} objects", "relations", "{0} waypoints",
				"Change properties of up to {0} objects",
				"The selection contains {0} ways. Are you sure you want to simplify them all?",
				"Add and move a virtual new node to {0} ways",
				"<html>{0} layers have unresolved conflicts.<br>Either resolve them first or discard the modifications.<br>Layers with conflicts:</html>",
				"Delete {0} nodes", "{0} ways", "nodes",
				"Simplify Way (remove {0} nodes)", "{0} routes, ",
				"{0} members", "{0} relations", "Pasting {0} tags",
				"Delete {0} relations",
				"The selected nodes are not in the middle of any way.",
				"Delete {0} ways", "Deleting {0} objects",
				"{0} conflicts remain to be resolved.<br><br>Please open the Conflict List Dialog and manually resolve them.",
				"Move {0} nodes", "markers", "images", "to {0} primtives",
				"<html>{0} layers need saving but have associated files<br>which can't be written.<br>Either select another file for each of them or discard the changes.<br>Layers with non-writable files:</html>",
				"Insert new node into {0} ways.",
				"There were {0} conflicts detected.",
				"There is more than one way using the nodes you selected. Please select the way also.",
				"Updating properties of up to {0} objects",
				"{0} consists of {1} tracks", "tracks" };
	}

	// Open-addressing lookup with double hashing over key/value pairs
	public Object lookup(String key) {
		// Clearing the sign bit keeps the hash non-negative, so the modulo below always yields a
		// valid slot.
		int hash_val = key.hashCode() & 0x7fffffff;
		// Doubling turns a slot number into the even index of its key.
		int idx = (hash_val % 9391) << 1;
		Object found = table[idx];
		if (found == null)
			return null;
		if (key.equals(found))
			return table[idx + 1];
		// The step comes from a second modulus and adds 1 so it is never zero. For example, hash
		// 9400 starts at index 18 and steps by (11 + 1) * 2 = 24.
		int incr = (hash_val % 9389 + 1) << 1;
		for (;;) {
			idx += incr;
			// Wraps around the array; the loop ends only on an empty slot or a match.
			if (idx >= 18782)
				idx -= 18782;
			found = table[idx];
			if (found == null)
				return null;
			if (key.equals(found))
				return table[idx + 1];
		}
	}

	public Object handleGetObject(String key) throws MissingResourceException {
		Object value = lookup(key);
		// Plural entries are stored as String[], and a plain ResourceBundle lookup gets the
		// singular at index 0.
		return value instanceof String[] ? ((String[]) value)[0] : value;
	}

	public Enumeration getKeys() {
		return new Enumeration() {
			private int idx = 0;
			{
				// Moves to the first occupied key so hasMoreElements is correct from the start.
				while (idx < 18782 && table[idx] == null)
					idx += 2;
			}

			public boolean hasMoreElements() {
				if (idx < 18782)
					return true;
				else
					return false;
			}

			public Object nextElement() {
				// Returns the current key, then skips ahead past empty pairs.
				Object key = table[idx];
				do
					idx += 2;
				while (idx < 18782 && table[idx] == null);
				return key;
			}
		};
	}

	public static long pluralEval(long n) {
		// Returns index 0 only for exactly one; 0 and every other count map to index 1.
		return (n != 1) ? 1 : 0;
	}

	public ResourceBundle getParent() {
		// Exposes the inherited protected parent bundle.
		return parent;
	}
}
