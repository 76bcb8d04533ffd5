package org.openstreetmap.josm.plugins.osmai;

/**
 * the required tar.gz file is missing after attempting to download it
 */
class TarGzFileMissingException extends DataMissingException {

	TarGzFileMissingException(final String message) {
		super(message);
	}
	
}
