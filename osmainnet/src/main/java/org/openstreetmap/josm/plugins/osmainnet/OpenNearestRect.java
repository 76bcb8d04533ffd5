/*
 * Configures the OpenNearest base class with fixed values for the rect variant. The only value it
 * needs from the caller is the data directory path.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.awt.event.KeyEvent;

import org.openstreetmap.josm.tools.Shortcut;

public class OpenNearestRect extends OpenNearest {
    public OpenNearestRect(final String dataPath) {
        // This variant gets Alt+1, the first of the five Alt+digit keys used by the OpenNearest
        // variants.
        super(
                dataPath,
                "rect",
                "OpenNearestRect",
                "open",
                "Open nearest rectangular building",
                "osmainnet:open_nearest_rect",
                "File: {0}",
                "open_nearest_rect",
                KeyEvent.VK_1,
                Shortcut.ALT,
                "OpenNearestRect"
        );
    }
}
