package org.openstreetmap.josm.plugins.osmai;

/**
 * the data download failed
 */
class DownloadFailedException extends DataMissingException {

	DownloadFailedException(final String message) {
		super(message);
	}
}
