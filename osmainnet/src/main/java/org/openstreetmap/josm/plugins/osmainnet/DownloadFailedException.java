package org.openstreetmap.josm.plugins.osmainnet;

// its the same as a DataMissingException really
class DownloadFailedException extends DataMissingException
{
    DownloadFailedException(String message)
    {
        super(message);
    }
}
