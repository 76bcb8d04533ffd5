/*
 * Turns the map centre into a zoom-18 tile index and asks TilePathTools for that tile's UNMAPPED
 * .osm file under the configured data folder. The file is then opened with JOSM's file opener.
 * Every failure, from no open map to each exception getTileFile throws, ends in the same console
 * line plus a message dialog, and nothing is opened.
 */
package org.openstreetmap.josm.plugins.osmai;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collections;

import javax.swing.JOptionPane;

import org.openstreetmap.gui.jmapviewer.TileXY;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.actions.OpenFileAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.gui.help.HelpUtil;
import org.openstreetmap.josm.tools.I18n;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Opens, as a new data layer, the analysed (UNMAPPED) tile under the centre of the visible area
 * at zoom 18: from disc, else extracted from its block's archive, which is downloaded first
 * (after asking the user) when it is not on disc either.
 */
public class OpenAnalysedTileAction
extends JosmAction
{
	/**
	 * The root folder under which tile files are looked up; it is set at construction and never
	 * changed.
	 */
	private final String dataPath;

    public OpenAnalysedTileAction(final String dataPath) {
        // After the shortcut come the arguments: not registered in the toolbar, the toolbar id,
        // and install the listeners that refresh the enabled state.
        super(I18n.tr("OpenAnalysedTileAction"), "open",
        		I18n.tr("Opens the analysed tile at the centre of the map view as a new layer.\nDownloads its data first if it is not on disc yet.\n"),
        Shortcut.registerShortcut("osmai:openAnalysedTileAction", I18n.tr("File: {0}", I18n.tr("openAnalysedTileAction")), KeyEvent.VK_O, Shortcut.ALT_SHIFT), false, "osmai:openAnalysedTileAction", true);
        putValue("help", HelpUtil.ht("/Action/OpenAnalysedTileAction"));
        this.dataPath = dataPath;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
		final MapFrame mapFrame = MainApplication.getMap();
		// Without a map frame there is no view to take a centre from.
		if (mapFrame == null) {
			final String message = "Please open a layer, e.g. bing aerial images, before requesting osmai data for a tile";
			System.out.println (message);
			JOptionPane.showMessageDialog (null, message);
			return;
		}
		// the tile under the centre of the visible area
		final Bounds bounds = mapFrame.mapView.getRealBounds();
		// The centre is the plain mean of the bounds; for example, latitudes -23.6 and -23.5 give
		// -23.55.
		final double meanLat = 0.5 * (bounds.getMinLat() + bounds.getMaxLat());
		final double meanLon = 0.5 * (bounds.getMinLon() + bounds.getMaxLon());
		final int zoom = 18;
		// Bing's tile source gives the XYZ index of the Web Mercator tile at zoom 18 that holds
		// that point.
		final TileXY tile = new BingAerialTileSource().latLonToTileXY(meanLat, meanLon, zoom);

		String message;
		try {
			// The fixed "UNMAPPED" part and the empty extra name pick the analysed file; any
			// failure arrives as one of the exceptions caught below.
			final String pathAndFilename = TilePathTools.getTileFile (dataPath, zoom, tile.getXIndex(), tile.getYIndex(),
					"UNMAPPED", "", ".osm");
			OpenFileAction.openFiles (Collections.singletonList (new File (pathAndFilename)));
			// Returning here skips the shared error report at the end.
			return;
		} catch (UserDeniedPermissionException exception) {
			message = "Permission to download the tile's data was refused, so the tile was not opened.";
		} catch (DownloadFailedException exception) {
			message = "Downloading the tile's data failed. Please check your internet connection and try again.";
		} catch (FileMissingException exception) {
			message = "There is no analysed data for this tile, sorry.";
		} catch (TarFileMissingException | TarGzFileMissingException exception) {
			message = String.format ("The archive holding this tile's data is missing:\n%s", exception.getMessage());
		} catch (DataMissingException exception) {
			message = String.format ("The tile's data is missing:\n%s", exception.getMessage());
		} catch (OSMAIException exception) {
			message = String.format ("Extracting the tile's data failed:\n%s", exception.getMessage());
		}
		System.out.println (message);
		JOptionPane.showMessageDialog (null, message);
    }

    @Override
    protected void updateEnabledState() {
        // The action is always enabled, even with no map open, because actionPerformed reports
        // that case itself.
        setEnabled(true);
    }
}
