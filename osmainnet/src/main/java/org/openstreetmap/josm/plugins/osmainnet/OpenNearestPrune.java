/*
 * Configures the OpenNearest base class with fixed values for the prune variant. The caller passes
 * in only the data directory path.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.awt.event.KeyEvent;

import org.openstreetmap.josm.tools.Shortcut;

public class OpenNearestPrune extends OpenNearest {
    public OpenNearestPrune(final String dataPath) {
        // The key passed here is Alt+3. The variants beside it use Alt+1, Alt+2, Alt+4 and Alt+5.
        super(
                dataPath,
                "prune",
                "OpenNearestPrune",
                "open",
                "Open nearest prune building",
                "osmainnet:open_nearest_prune",
                "File: {0}",
                "open_nearest_prune",
                KeyEvent.VK_3,
                Shortcut.ALT,
                "OpenNearestPrune"
        );
    }
}
