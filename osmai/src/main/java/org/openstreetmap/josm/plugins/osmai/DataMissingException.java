package org.openstreetmap.josm.plugins.osmai;

/**
 * the required data is missing - this can either be the file or the link to download
 */
class DataMissingException extends Exception {

	DataMissingException(final String message) {
		super(message);
	}
}
