package org.openstreetmap.josm.plugins.osmai;

/**
 * the required tar file is missing after attempting to download it
 */
class TarFileMissingException extends DataMissingException {

	TarFileMissingException(final String message) {
		super(message);
	}
	
}
