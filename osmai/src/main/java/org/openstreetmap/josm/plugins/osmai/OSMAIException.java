/*
 * Checked exception holding only a message, outside the DataMissingException family.
 */
package org.openstreetmap.josm.plugins.osmai;

class OSMAIException extends Exception {

	OSMAIException(final String message) {
		super(message);
	}
	
}
