/*
 * Serves translated messages as a ResourceBundle backed by an open-addressed hash table that is
 * loaded once into a static array. Keys sit at even slots and their values at the next odd slot.
 * lookup probes that table by double hashing, and handleGetObject returns the first form of plural
 * entries. getKeys walks the even slots.
 */
package org.openstreetmap.josm.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Translation_bg extends ResourceBundle {
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			"Delete {0} objects",
			"{0} Authors",
			"Updating properties of up to {0} objects",
			"{0} objects to delete:",
			"Add and move a virtual new node to {0} ways",
			"images",
			"{0} routes, ",
			"Change {0} objects",
			"Downloaded plugin information from {0} sites",
			"The selected nodes are not in the middle of any way.",
			"Remove old keys from up to {0} objects",
			"Delete {0} nodes",
			"{0} tags",
			"{0} consists of {1} markers",
			"ways",
			"Pasting {0} tags",
			"Delete {0} relations",
			"There is more than one way using the nodes you selected. Please select the way also.",
			"to {0} primtives",
			"This will change up to {0} objects.",
			"Delete {0} ways",
			"{0} points",
			"Rotate {0} nodes",
			"a track with {0} points",
			"Insert new node into {0} ways.",
			"The selected way does not contain all the selected nodes.",
			"Simplify Way (remove {0} nodes)",
			"{0} waypoints",
			"relations",
			"{0} consists of {1} tracks",
			"Change properties of up to {0} objects",
			"markers",
			"{0} relations",
			"points",
			"{0} ways",
			"{0} nodes",
			"Move {0} nodes",
			"{0} members",
			"{0} objects to add:",
			"objects",
			"The selection contains {0} ways. Are you sure you want to simplify them all?",
			"nodes",
		};
	}
	/**
	 * Picks the plural form index: 0 only when n is 1, so both 0 and 5 pick form 1.
	 */
	public static long pluralEval(long n) {
		return n != 1 ? 1 : 0;
	}
	private static final Object[] table = PoCatalog.load(Translation_bg.class, 6641);
	public Object lookup(final String msgid) {
		// Masking the sign bit keeps the bucket non-negative, and the shift turns bucket b into
		// key slot 2b, within 13282 = 6641 * 2 slots.
		int idx = (msgid.hashCode() & 0x7fffffff) % 6641 << 1;
		Object found = table[idx];
		if (found == null)
			return null;
		if (msgid.equals(found))
			return table[idx + 1];
		// Double hashing: probe with a fixed step derived from a second modulus.
		int step = ((msgid.hashCode() & 0x7fffffff) % 6639 + 1) << 1;
		for (;;) {
			// The step is even and at least 2, so idx stays on key slots, and wrapping by 13282
			// keeps it in range.
			idx += step;
			if (idx >= 13282)
				idx -= 13282;
			found = table[idx];
			// An empty slot ends the probe chain, so the key is absent.
			if (found == null)
				return null;
			if (msgid.equals(found))
				return table[idx + 1];
		}
	}
	public Object handleGetObject(String key) throws MissingResourceException {
		Object found = lookup(key);
		// Plural entries are String arrays, and element 0 is returned.
		if (found instanceof String[])
			return ((String[])found)[0];
		else
			return found;
	}
	public Enumeration getKeys() {
		return
			new Enumeration() {
				private int idx = 0;
				{
					// Skips leading empty slots, so an empty table enumerates nothing.
					while (idx < 13282 && table[idx] == null)
						idx += 2;
				}
				public boolean hasMoreElements() {
					return (idx < 13282);
				}
				public Object nextElement() {
					Object key = table[idx];
					do
						idx += 2;
					while (idx < 13282 && table[idx] == null);
					return key;
				}
			};
	}
	public ResourceBundle getParent() {
		return parent;
	}
}
