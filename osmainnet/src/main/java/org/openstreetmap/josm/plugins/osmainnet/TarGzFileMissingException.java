/*
 * A separate DataMissingException subtype whose constructor just passes the message on.
 */
package org.openstreetmap.josm.plugins.osmainnet;

class TarGzFileMissingException extends DataMissingException {
    TarGzFileMissingException(String message) {
        super(message);
    }
}
