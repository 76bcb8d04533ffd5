/*
 * Configures the OpenNearest base class with fixed values for the orthogfit variant. The caller
 * provides nothing but the data directory path.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.awt.event.KeyEvent;

import org.openstreetmap.josm.tools.Shortcut;

public class OpenNearestOrthogfit extends OpenNearest {
    public OpenNearestOrthogfit(final String dataPath) {
        // Alt+2 is the key and modifier pair handed over here. The sibling variants hold Alt+1 and
        // Alt+3 to Alt+5.
        super(
                dataPath,
                "orthogfit",
                "OpenNearestOrthogfit",
                "open",
                "Open nearest orthogonalised + fitted building",
                "osmainnet:open_nearest_orthogfit",
                "File: {0}",
                "open_nearest_orthogfit",
                KeyEvent.VK_2,
                Shortcut.ALT,
                "OpenNearestOrthogfit"
        );
    }
}
