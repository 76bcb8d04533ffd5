/*
 * Checked DataMissingException subtype that only passes its message up.
 */
package org.openstreetmap.josm.plugins.osmainnet;

class FileMissingException extends DataMissingException
{
    FileMissingException(String message)
    {
        super(message);
    }
}
