/*
 * Configures the shared OpenNearest base class with fixed values for the orthog variant. The
 * caller supplies only the data directory path.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.awt.event.KeyEvent;

import org.openstreetmap.josm.tools.Shortcut;

public class OpenNearestOrthog extends OpenNearest {
    public OpenNearestOrthog(final String dataPath) {
        // Alt+4 is passed here. The other variants use Alt+1, Alt+2, Alt+3 and Alt+5, so a new
        // variant needs a key none of them takes.
        super(
                dataPath,
                "orthog",
                "OpenNearestOrthog",
                "open",
                "Open nearest orthogonalised building",
                "osmainnet:open_nearest_orthog",
                "File: {0}",
                "open_nearest_orthog",
                KeyEvent.VK_4,
                Shortcut.ALT,
                "OpenNearestOrthog"
        );
    }
}
