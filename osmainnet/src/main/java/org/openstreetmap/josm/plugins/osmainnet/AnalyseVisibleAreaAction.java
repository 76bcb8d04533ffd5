/*
 * Writes one request file for each zoom-18 tile that the current map view covers. The visible
 * bounds give a north-west and a south-east corner, and each is converted to Bing tile indices.
 * Every tile in the rectangle of indices between them gets a file under the REQUEST folder of the
 * data path. The file holds the latitude and longitude of that tile's own centre. The tile count
 * is checked against a cap before any file is written, and the first write failure stops the loops
 * with a dialog.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import static org.openstreetmap.josm.gui.help.HelpUtil.ht;
import static org.openstreetmap.josm.tools.I18n.tr;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.openstreetmap.gui.jmapviewer.TileXY;
import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.tools.Shortcut;

public class AnalyseVisibleAreaAction extends JosmAction {
	
    /**
     * Upper limit on files per action; it is checked against the rectangle size before the loops,
     * so a view that is too large writes nothing at all.
     */
    private static final int MAX_TILES = 1000;

    /**
     * Root folder for the REQUEST subfolder, fixed at construction.
     */
    private final String dataPath;

    public AnalyseVisibleAreaAction(String dataPath) {
        // Registers Alt+Shift+S under this id and uses the same id for the toolbar entry.
        super(tr("AnalyseVisibleAreaAction"), "download",
                tr("analyse visible area"), Shortcut.registerShortcut(
                        "osmainnet:analyseVisibleAreaAction",
                        tr("File: {0}", tr("AnalyseVisibleAreaAction")),
                        KeyEvent.VK_S, Shortcut.ALT_SHIFT), true, "osmainnet:analyseVisibleAreaAction", true);

        putValue("help", ht("AnalyseVisibleAreaAction"));
        
        this.dataPath = dataPath;
    }

    public void actionPerformed(ActionEvent e)
    {        
        System.out.println(String.format("\nin AnalyseVisibleAreaAction, preparing request .." ));
        MapFrame mapFrame = MainApplication.getMap();
        // With no map frame open there are no bounds, so the action stops before computing any
        // tiles.
        if(mapFrame == null) { 
            String message = "Please open a layer, e.g. bing aerial images, before requesting osmai data for a tile";
            System.out.println(message);
            JOptionPane.showMessageDialog(null, message);
            return;
        }
        // make top, bottom etc
        Bounds bounds = mapFrame.mapView.getRealBounds();
        double latN = bounds.getMaxLat();
        double latS = bounds.getMinLat();
        double lonW = bounds.getMinLon();
        double lonE = bounds.getMaxLon();
        System.out.println(String.format("bounds are: %s %s %s %s)", bounds.getMinLat(), bounds.getMaxLat(), bounds.getMinLon(), bounds.getMaxLon()));

        int zoom = 18;        
        BingAerialTileSource tileSource = new BingAerialTileSource();
        // Tile y grows southward and x eastward, so the north-west corner yields the smallest
        // indices and the south-east corner the largest; the loops below count upward from the
        // first to the second.
        TileXY tilexyNW = tileSource.latLonToTileXY(latN, lonW, zoom);
        TileXY tilexySE = tileSource.latLonToTileXY(latS, lonE, zoom);

        // now loop over all tiles
        int tileyN = tilexyNW.getYIndex();
        int tileyS = tilexySE.getYIndex();
        int tilexW = tilexyNW.getXIndex();
        int tilexE = tilexySE.getXIndex();
        // a view zoomed out to a region would write millions of files here, on the UI thread
        long tileCount = (tileyS - tileyN + 1L) * (tilexE - tilexW + 1L);
        if (tileCount > MAX_TILES) {
            String message = String.format("The visible area covers %d tiles at zoom 18; please zoom in to at most %d tiles.", tileCount, MAX_TILES);
            System.out.println(message);
            JOptionPane.showMessageDialog(null, message);
            return;
        }
        // now make a requests file for each tile
        for( int tiley = tileyN; tiley<=tileyS; tiley++) { 
	        for( int tilex = tilexW; tilex<=tilexE; tilex++) {
	
	        	// need to get boundary coordinates for the current tile
	        	ICoordinate topLeftCoords = tileSource.tileXYToLatLon(tilex, tiley, zoom);
	        	// bottom right is top left of adjacent tile
	        	ICoordinate bottomRightCoords = tileSource.tileXYToLatLon(tilex+1, tiley+1, zoom);
                // Average of the tile's two corners in degrees, giving the centre of this tile
                // rather than of the view; e.g. corner latitudes 38.001 and 38.000 give 38.0005.
                double meanLatOfTile = 0.5 * ( topLeftCoords.getLat() + bottomRightCoords.getLat() );
                double meanLonOfTile = 0.5 * ( topLeftCoords.getLon() + bottomRightCoords.getLon() );

	            // now write the file
	            // ===================
	            // Folder: [<DATA dir>]/REQUEST
	            // contents: <lat>,<lon> of the tile center
                String tileType = "REQUEST";
	            String prefix = tileType;
	            String suffix = "";
	            String filetype = ".txt";
	            String path = Paths.get(dataPath, tileType).toString();
                // Uses the same zoom as the index conversion, so the name matches the tile these
                // indices came from.
                String pathAndFileName = TilePathTools.getFullFilename(path, zoom, tilex, tiley, prefix, suffix, filetype);
                File fileTmp = new File(pathAndFileName);
                File directory = fileTmp.getParentFile();
                // FileOutputStream does not create folders, so any missing ones in the built path
                // are made before each write.
                if (!directory.exists()){
                    directory.mkdirs();
                }	            
	            System.out.println(pathAndFileName);
                String fileContents = String.format("%s,%s", meanLatOfTile, meanLonOfTile);
	            // Opening without append overwrites a file already at this path, for example one
	            // left by an earlier run over the same tiles.
	            try (Writer writer = new BufferedWriter(new OutputStreamWriter(
	                    new FileOutputStream(pathAndFileName), "utf-8"))) {
	                writer.write(fileContents);
	            }
	            catch (IOException ex){
	                ex.printStackTrace();
	                String message = String.format("Something went wrong with AnalyseVisibleAreaAction.  \nIOException was thrown when writing file:\n%s", pathAndFileName);
	                JOptionPane.showMessageDialog(null, message, "Something went wrong with AnalyseVisibleAreaAction", JOptionPane.INFORMATION_MESSAGE);
	                // Returning leaves both loops at once: files for tiles already done stay on
	                // disk, and the remaining tiles get none.
	                return;
	            }
	        }
        }

        System.out.println(String.format("AnalyseVisibleAreaAction request(s) sent \n" ));
    }

}
