/*
 * Opens the zoom-18 UNMAPPED tile under the view's centre as a new layer. actionPerformed uses
 * OpenNearest's helpers to get the map frame and the centre tile, then asks
 * TilePathTools.getTileFile for the tile's path. That call may unpack the file from its block's
 * archives and download the outer archive first, so it can be slow and can fail in several ways.
 * Each failure type becomes its own message, which is printed to the console and shown in a
 * dialog.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import static org.openstreetmap.josm.gui.help.HelpUtil.ht;
import static org.openstreetmap.josm.tools.I18n.tr;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.JOptionPane;

import org.openstreetmap.gui.jmapviewer.TileXY;
import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.actions.OpenFileAction;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Opens, as a new layer, the analysed (UNMAPPED) tile at the centre of the view: from disc, else
 * extracted from its block's archive, which is downloaded first (after asking) when needed.
 */
public class OpenAnalysedTileAction extends JosmAction {
    /**
     * Root folder of the local tile tree, passed straight to TilePathTools.
     */
    private final String dataPath;

    public OpenAnalysedTileAction(String dataPath) {
        // Registers Alt+Shift+U under an id that is also used as the toolbar id.
        super(tr("OpenAnalysedTileAction"), "open",
                tr("Open the analysed tile at the centre of the view"), Shortcut.registerShortcut(
                        "osmainnet:openAnalysedTileAction",
                        tr("File: {0}", tr("OpenAnalysedTileAction")),
                        KeyEvent.VK_U, Shortcut.ALT_SHIFT), true, "osmainnet:openAnalysedTileAction", true);

        putValue("help", ht("OpenAnalysedTileAction"));

        this.dataPath = dataPath;
    }

    public void actionPerformed(ActionEvent e)
    {
        MapFrame mapFrame = OpenNearest.mapFrameOrMessage();
        if(mapFrame == null) {
            return;
        }
        TileXY tile = OpenNearest.centreTile(mapFrame);
        String message;
        // Java rejects a catch that follows one for its own superclass, so a new exception type
        // must be caught above any broader catch that covers it.
        try {
            // Zoom 18 must match the zoom centreTile used, and the empty suffix leaves the name
            // without a shape part: .../UNMAPPED_ZOOM_18_TILEY_<y>_TILEX_<x>.osm.
            String pathAndFilename = TilePathTools.getTileFile(dataPath, 18, tile.getXIndex(), tile.getYIndex(), "UNMAPPED", "", ".osm");
            OpenFileAction.openFiles(Collections.singletonList(new File(pathAndFilename)));
            return;
        } catch (UserDeniedPermissionException exception) {
            message = "Permission to download the tile's data was refused, so the tile was not opened.";
        } catch (DownloadFailedException exception) {
            message = "Downloading the tile's data failed. Please check your internet connection and try again.";
        } catch (FileMissingException exception) {
            message = "There is no analysed data for this tile, sorry.";
        } catch (TarFileMissingException | TarGzFileMissingException exception) {
            message = String.format("The archive holding this tile's data is missing:\n%s", exception.getMessage());
        } catch (DataMissingException exception) {
            message = String.format("The tile's data is missing:\n%s", exception.getMessage());
        } catch (OSMAIException exception) {
            message = String.format("Extracting the tile's data failed:\n%s", exception.getMessage());
        }
        // This line is reached only through a catch, because success returns above; the dialog has
        // no parent frame.
        System.out.println(message);
        JOptionPane.showMessageDialog(null, message);
    }
}
