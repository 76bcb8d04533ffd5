package org.openstreetmap.josm.plugins.osmai;

/**
 * the required file is missing after attempting to download it and, if tar/zip, decompress it
 */
class FileMissingException extends DataMissingException {

	FileMissingException(final String message) {
		super(message);
	}
	
}
