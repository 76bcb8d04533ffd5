/*
 * Serves French translations as a ResourceBundle. A table loaded once holds message keys and their
 * translations, and lookup finds a key by double hashing. handleGetObject hands the first
 * translation back to ResourceBundle, getKeys walks the occupied key slots, and pluralEval picks a
 * plural form for a count.
 */
package org.openstreetmap.josm.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Translation_fr extends ResourceBundle {

	/**
	 * Returns the English message ids that have plural forms, building a new array on each call.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[] {
    "This will change up to {0} objects.", 
    "{0} objects to delete:", 
    "to {0} primtives", 
    "Move {0} nodes", 
    "{0} nodes", 
    "Remove old keys from up to {0} objects", 
    "Rotate {0} nodes", 
    "Pasting {0} tags", 
    "Add and move a virtual new node to {0} ways", 
    "{0} Authors", 
    "Their version ({0} entries)", 
    "The selected way does not contain all the selected nodes.", 
    "nodes", 
    "{0} tags", 
    "objects", 
    "Insert new node into {0} ways.", 
    "a track with {0} points", 
    "The selection contains {0} ways. Are you sure you want to simplify them all?", 
    "markers", 
    "Merged version ({0} entries)", 
    "Delete {0} relations", 
    "Delete {0} objects", 
    "{0} relations", 
    "{0} points", 
    "Simplify Way (remove {0} nodes)", 
    "There is more than one way using the nodes you selected. Please select the way also.", 
    "relations", 
    "{0} routes, ", 
    "points", 
    "Updating properties of up to {0} objects", 
    "Change properties of up to {0} objects", 
    "{0} objects to add:", 
    "images", 
    "{0} consists of {1} markers", 
    "{0} consists of {1} tracks", 
    "<html>{0} layers have unresolved conflicts.<br>Either resolve them first or discard the modifications.<br>Layers with conflicts:</html>", 
    "Downloaded plugin information from {0} sites", 
    "{0} ways", 
    "{0} members", 
    "Change {0} objects", 
    "The selected nodes are not in the middle of any way.", 
    "{0} waypoints", 
    "Delete {0} ways", 
    "My version ({0} entries)", 
    "Delete {0} nodes", 
    "ways", 
		};
	}

	/**
	 * lookup and getKeys assume 7871 key/value pairs, which is 15742 array entries.
	 */
	private static final Object table[] = PoCatalog.load(Translation_fr.class, 7871);

	// Open-addressing hash table with double hashing: keys at even indices, values right after them.
	public Object lookup(String key) {
		// The mask keeps the hash non-negative, and the shift turns the slot number into an even
		// key index; for example, a hash of 7872 gives slot 1 and index 2.
		int idx = ((key.hashCode() & 0x7fffffff) % 7871) << 1;
		Object o = table[idx];
		if( o == null )	return null;
		if( key.equals(o) )
			return table[idx+1];
		// The step is between 2 and 15738, so it is never zero; a hash of 7872 gives a step of
		// (3+1)*2 = 8, so the probes go 2, 10, 18 and so on.
		int inc = (((key.hashCode() & 0x7fffffff) % 7869) + 1) << 1;
		for(;;) {
			idx+=inc; if( idx >= 15742 ) idx -= 15742;
			o = table[idx];
			if( o == null )	return null;
			if( key.equals(o) )
				return table[idx+1];
		}
	}

	public Object handleGetObject(String key) throws MissingResourceException {
		Object o = lookup(key);
		// Plural entries are String arrays, so only their first form is returned.
		return o instanceof String[] ? ((String[])o)[0] : o;
	}

	public java.util.Enumeration getKeys () {
		return new java.util.Enumeration() {
			private int idx = 0;

			{ while( idx < 15742 && table[idx] == null ) idx+=2; }
			
			public boolean hasMoreElements() {
				if( idx < 15742 )
					return true;
				else	return false;
			}

			public Object nextElement() {
				Object key = table[idx];
				do idx+=2; while( idx < 15742 && table[idx] == null );
				return key;
			}
		};
	}
	
	public static long pluralEval(long n) {
		// Returns 0 when n is 0 or 1, and 1 when n is 2 or more.
		return (n > 1) ? 1 : 0;  
	}

	public ResourceBundle getParent () {
		return parent;
	}

}
