/*
 * Configures the shared OpenNearest base class with a fixed set of values for the lightprune
 * variant. The only value left to the caller is the data directory path.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.awt.event.KeyEvent;

import org.openstreetmap.josm.tools.Shortcut;

public class OpenNearestLightprune extends OpenNearest {
    public OpenNearestLightprune(final String dataPath) {
        // Alt+5 is passed as the key and modifier. The sibling variants take Alt+1 through Alt+4,
        // so each one gets its own key.
        super(
                dataPath,
                "lightprune",
                "OpenNearestLightprune",
                "open",
                "Open nearest lightly-pruned-perimeter building",
                "osmainnet:open_nearest_lightprune",
                "File: {0}",
                "open_nearest_lightprune",
                KeyEvent.VK_5,
                Shortcut.ALT,
                "OpenNearestLightprune"
        );
    }
}
