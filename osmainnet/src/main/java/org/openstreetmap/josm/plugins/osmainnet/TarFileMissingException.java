/*
 * A distinct DataMissingException subtype that only forwards its message upward.
 */
package org.openstreetmap.josm.plugins.osmainnet;

class TarFileMissingException extends DataMissingException {
    TarFileMissingException(String message) {
        super(message);
    }
}
