/*
 * Opens the analyser's response for one building shape at the view's centre tile. Each instance is
 * built with its own suffix, name and shortcut, so one class serves every shape. It also holds two
 * static helpers that OpenAnalysedTileAction reuses: mapFrameOrMessage, which is called first, and
 * centreTile, which needs the frame it returns. Unlike that action, this one only reports a
 * missing response and never fetches it.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import static org.openstreetmap.josm.gui.help.HelpUtil.ht;
import static org.openstreetmap.josm.tools.I18n.tr;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;

import javax.swing.JOptionPane;

import org.openstreetmap.gui.jmapviewer.TileXY;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.actions.OpenFileAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Opens, as a new layer, the analyser's response of one building shape (the suffix) for the tile
 * at the centre of the view: [<DATA dir>]/RESPONSE/.../RESPONSE_ZOOM_18_TILEY_<y>_TILEX_<x>_<suffix>.osm
 */
public class OpenNearest extends JosmAction {
    private final String dataPath;
    /**
     * Shape suffix placed between TILEX_<x> and .osm; an empty value gives no suffix.
     */
    private final String suffix;

    /**
     * Name, tooltip and shortcut text go through tr, and shortcutText is a format whose {0} takes
     * the translated shortcutTextArg. shortcutId is reused as the toolbar id.
     */
    public OpenNearest(String dataPath, String suffix, String name, String iconName, String tooltip,
                       String shortcutId, String shortcutText, String shortcutTextArg, int key, int group,
                       String helpId) {
        super(tr(name), iconName, tr(tooltip), Shortcut.registerShortcut(
                        shortcutId,
                        tr(shortcutText, tr(shortcutTextArg)),
                        key, group), true, shortcutId, true);

        putValue("help", ht(helpId));

        this.dataPath = dataPath;
        this.suffix = suffix;
    }

    /**
     * The map frame, or null after telling the user to open a layer first.
     */
    static MapFrame mapFrameOrMessage() {
        // This is null when no map view is open, and callers must stop on null.
        MapFrame mapFrame = MainApplication.getMap();
        if(mapFrame == null) {
            String message = "Please open a layer, e.g. bing aerial images, before requesting osmai data for a tile";
            System.out.println(message);
            JOptionPane.showMessageDialog(null, message);
        }
        return mapFrame;
    }

    /**
     * The zoom 18 tile under the centre of the visible area.
     */
    static TileXY centreTile(MapFrame mapFrame) {
        Bounds bounds = mapFrame.mapView.getRealBounds();
        // The centre is the plain mean of the bounds, so latitudes 51.0 and 51.2 give 51.1. The
        // tile source is used only for its latitude/longitude to tile conversion at zoom 18.
        double meanLat = 0.5 * ( bounds.getMinLat() + bounds.getMaxLat() );
        double meanLon = 0.5 * ( bounds.getMinLon() + bounds.getMaxLon() );
        return new BingAerialTileSource().latLonToTileXY(meanLat, meanLon, 18);
    }

    public void actionPerformed(ActionEvent e)
    {
        MapFrame mapFrame = mapFrameOrMessage();
        if(mapFrame == null) {
            return;
        }
        TileXY tile = centreTile(mapFrame);
        String path = Paths.get(dataPath, "RESPONSE").toString();
        // With prefix RESPONSE and suffix s the name is
        // RESPONSE_ZOOM_18_TILEY_<y>_TILEX_<x>_s.osm, placed inside the digit folders under
        // RESPONSE.
        String pathAndFilename = TilePathTools.getFullFilename(path, 18, tile.getXIndex(), tile.getYIndex(), "RESPONSE", suffix, ".osm");
        File file = new File(pathAndFilename);
        if (!file.isFile()) {
            String message = String.format("There is no response yet for this tile:\n%s\nPlease analyse the tile first (AnalyseTileAction).", pathAndFilename);
            System.out.println(message);
            JOptionPane.showMessageDialog(null, message);
            return;
        }
        OpenFileAction.openFiles(Collections.singletonList(file));
    }
}
