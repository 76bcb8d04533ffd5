/*
 * Checked exception outside the DataMissingException family, carrying only a message.
 */
package org.openstreetmap.josm.plugins.osmainnet;

class OSMAIException extends Exception
{
    OSMAIException(String message)
    {
        super(message);
    }
}
