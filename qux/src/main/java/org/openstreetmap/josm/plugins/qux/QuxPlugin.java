/*
 * Registers a JOSM plugin whose only behavior is printing a fixed message each time a map frame is
 * initialized.
 */
package org.openstreetmap.josm.plugins.qux;

import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.plugins.Plugin;
import org.openstreetmap.josm.plugins.PluginInformation;

public class QuxPlugin extends Plugin {
    public QuxPlugin(PluginInformation info) {
        super(info);
    }
    @Override
    public void mapFrameInitialized(MapFrame oldMapFrame, MapFrame newMapFrame) {
        // Both frame arguments are ignored, so the same text prints on every call.
        System.out.println("mapFrameInitialized, Qux v432");
    }
}
