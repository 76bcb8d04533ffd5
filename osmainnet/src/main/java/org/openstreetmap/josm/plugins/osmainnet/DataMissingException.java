/*
 * Checked exception that only carries a message; FileMissingException and DownloadFailedException
 * extend it.
 */
package org.openstreetmap.josm.plugins.osmainnet;

class DataMissingException extends Exception
{
    DataMissingException(String message)
    {
        super(message);
    }
}
