/*
 * Serves Spanish translations as a ResourceBundle backed by one flat hash table, with each key in
 * an even slot and its translation in the next. lookup probes it by double hashing,
 * handleGetObject and getKeys build the bundle contract on it, and pluralEval picks the plural
 * form.
 */
package org.openstreetmap.josm.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * class for language Spanish (es).
 */
public class Translation_es extends java.util.ResourceBundle {
	/**
	 * lookup and getKeys hard-code 7703 pairs (15406 slots), so this count must match them.
	 */
	private static final Object[] table = PoCatalog.load(Translation_es.class, 7703);

	/**
	 * Builds a new array on each call.
	 */
	public static final String[] get_msgid_plural_table () {
		return new String[] {
			"This will change up to {0} objects.",
			"Insert new node into {0} ways.",
			"Change properties of up to {0} objects",
			"Delete {0} nodes",
			"Their version ({0} entries)",
			"{0} conflicts remain to be resolved.<br><br>Please open the Conflict List Dialog and manually resolve them.",
			"objects",
			"The selection contains {0} ways. Are you sure you want to simplify them all?",
			"Simplify Way (remove {0} nodes)",
			"{0} objects to add:",
			"{0} nodes",
			"ways",
			"Change {0} objects",
			"There is more than one way using the nodes you selected. Please select the way also.",
			"{0} consists of {1} markers",
			"Rotate {0} nodes",
			"Merged version ({0} entries)",
			"Deleting {0} objects",
			"{0} routes, ",
			"My version ({0} entries)",
			"Delete {0} objects",
			"{0} relations",
			"{0} waypoints",
			"Downloaded plugin information from {0} sites",
			"{0} points",
			"Move {0} nodes",
			"{0} consists of {1} tracks",
			"{0} members",
			"to {0} primtives",
			"{0} Authors",
			"images",
			"points",
			"{0} tracks",
			"nodes",
			"Delete {0} ways",
			"markers",
			"Delete {0} relations",
			"relations",
			"Add and move a virtual new node to {0} ways",
			"There were {0} conflicts detected.",
			"The selected way does not contain all the selected nodes.",
			"{0} ways",
			"a track with {0} points",
			"Updating properties of up to {0} objects",
			"{0} objects to delete:",
			"Pasting {0} tags",
			"tracks",
			"{0} tags",
			"Remove old keys from up to {0} objects",
			"{0} Plugins successfully downloaded.",
			"The selected nodes are not in the middle of any way." };
	}

	public Object lookup(final String key) {
		int hash = key.hashCode();
		int index;
		int hash2;
		// % binds tighter than <<, so hash 10000 gives 10000 % 7703 = 2297, doubled to the even
		// key slot 4594.
		index = (hash & 0x7fffffff) % 7703 << 1;
		Object found = table[index];
		if (found != null) {
			// Modified double hashing: We use a flattened table, `index' is
			// the index for a search, and index+1 the index for the result.
			if (key.equals(found))
				return table[index+1];
			// The step is even and nonzero: for hash 10000 it is (2299 + 1) * 2 = 4600, so probes
			// go 4594, 9194, 13794, then wrap to 2988.
			hash2 = (hash & 0x7fffffff) % 7701 + 1 << 1;
			for (;;) {
				index += hash2;
				if (index >= 15406) index -= 15406;
				found = table[index];
				if (found != null) {
					if (key.equals(found))
						return table[index+1];
				} else break;
			}
		}
		// Reached when the first slot or a probed slot is empty, meaning the key is absent.
		return null;
	}

	public java.lang.Object handleGetObject (final java.lang.String key)
		throws java.util.MissingResourceException
	{
		// Plural entries are String arrays; only the first form is returned here.
		Object value = lookup(key);
		// check for plural forms
		return (value instanceof String[]) ? ((String[])value)[0] : value;
	}

	public java.util.Enumeration getKeys () {
		return
		new java.util.Enumeration() {
			private int idx = 0;

			{
				// Skips to the first occupied key slot, so hasMoreElements is false for an empty
				// table.
				while (idx < 15406 && table[idx] == null)
					idx += 2;
			}

			public boolean hasMoreElements () {
				if (idx < 15406) return true; else return false;
			}
		
			public Object nextElement () {
				Object key = table[idx];
				do idx += 2; while (idx < 15406 && table[idx] == null);
				return key;
			}
		};
	}

	/**
	 * A count of 1 gives form 0; any other count, including 0, gives form 1.
	 */
	public static long pluralEval(long n){return (n != 1)?1:0;}
	public java.util.ResourceBundle getParent() {
		return parent;
	}

}
