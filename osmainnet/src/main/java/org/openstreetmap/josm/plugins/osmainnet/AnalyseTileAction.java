/*
 * Turns the centre of the current map view into a request file for one zoom-18 tile. When
 * triggered, it reads the visible bounds from the open map frame and averages them into a centre
 * point. It converts that point to Bing tile indices and writes the centre's latitude and
 * longitude as text into a file under the REQUEST folder of the data path given at construction.
 * Errors are reported through a dialog and the console, and nothing is returned.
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
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.tools.Shortcut;

public class AnalyseTileAction extends JosmAction {
    /**
     * Root folder under which the REQUEST subfolder is created; fixed at construction.
     */
    private final String dataPath;

    public AnalyseTileAction(String dataPath) {
        // Registers Alt+Shift+X under this id and uses the same id for the toolbar entry.
        super(tr("AnalyseTileAction"), "download",
                tr("analyse_tile"), Shortcut.registerShortcut(
                        "osmainnet:AnalyseTileAction",
                        tr("File: {0}", tr("AnalyseTileAction")),
                        KeyEvent.VK_X, Shortcut.ALT_SHIFT), true, "osmainnet:AnalyseTileAction", true);

        putValue("help", ht("AnalyseTileAction"));

        this.dataPath = dataPath;
    }

    public void actionPerformed(ActionEvent e)
    {
        System.out.println(String.format("\nhi there, preparing request .." ));
        MapFrame mapFrame = MainApplication.getMap();
        // getMap() is null while no map frame is open, so there are no bounds to read; the user is
        // told and no file is written.
        if(mapFrame == null) {
            String message = "Please open a layer, e.g. bing aerial images, before requesting osmai data for a tile";
            System.out.println(message);
            JOptionPane.showMessageDialog(null, message);
            return;
        }
        // center of the visible area
        Bounds bounds = mapFrame.mapView.getRealBounds();
        // Plain average of the view's edges in degrees, e.g. latitudes 38.0 and 38.2 give 38.1.
        double meanLat = 0.5 * ( bounds.getMinLat() + bounds.getMaxLat() );
        double meanLon = 0.5 * ( bounds.getMinLon() + bounds.getMaxLon() );
        System.out.println(String.format("bounds are: %s %s %s %s)", bounds.getMinLat(), bounds.getMaxLat(), bounds.getMinLon(), bounds.getMaxLon()));
        System.out.println(String.format("center is: %s %s)", meanLat, meanLon));

        BingAerialTileSource tileSource = new BingAerialTileSource();
        // The literal zoom here must equal the zoom passed to getFullFilename below, or the file
        // name would record a zoom other than the one these indices belong to.
        TileXY centreTile = tileSource.latLonToTileXY(meanLat, meanLon, 18);
        int tiley = centreTile.getYIndex();
        int tilex = centreTile.getXIndex();

        // now write the file
        // ===================
        // Folder: [<DATA dir>]/REQUEST
        // contents: <lat>,<lon> of the view center
        String tileType = "REQUEST";
        int zoom = 18;
        String prefix = tileType;
        String suffix = "";
        String filetype = ".txt";
        String path = Paths.get(dataPath, tileType).toString();
        String pathAndFileName = TilePathTools.getFullFilename(path, zoom, tilex, tiley, prefix, suffix, filetype);
        File fileTmp = new File(pathAndFileName);
        File directory = fileTmp.getParentFile();
        // FileOutputStream does not create folders, so the whole missing chain in the built path
        // is made first.
        if (!directory.exists()){
            directory.mkdirs();
        }
        System.out.println(String.format("Creating file: %s", pathAndFileName));
        String fileContents = String.format("%s,%s", meanLat, meanLon);
        // Opening without append replaces any earlier file at the same path; try-with-resources
        // closes and flushes the writer even when write throws.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(pathAndFileName), "utf-8"))) {
            writer.write(fileContents);
        }
        catch (IOException ex){
            ex.printStackTrace();
            String message = String.format("Something went wrong with AnalyseTileAction.  \nIOException was thrown when writing file:\n%s", pathAndFileName);
            JOptionPane.showMessageDialog(null, message, "Something went wrong with AnalyseTileAction", JOptionPane.INFORMATION_MESSAGE);
            // Returning here skips the success message, so "request sent" is printed only after
            // the file was written.
            return;
        }

        System.out.println(String.format("request sent \n" ));
    }

}
