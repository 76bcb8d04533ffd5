/*
 * Records the centre of the current map view as a mark file in the MARK folder of the data path.
 * Unlike the tile actions, it computes no tile indices. The file name is built directly from the
 * centre coordinates, and the file holds the same coordinates as text. A missing map or a failed
 * write is reported through the console and a dialog.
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

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.tools.Shortcut;

public class MarkLocationAction extends JosmAction {
    /**
     * Root folder under which the MARK subfolder is created; fixed at construction.
     */
    private final String dataPath;

    public MarkLocationAction(String dataPath)  {
        // Registers Alt+M, with no Shift unlike the other actions, and uses the same id for the
        // toolbar entry.
        super(tr("MarkLocationAction"), "download",
                tr("Mark Location"), Shortcut.registerShortcut(
                        "osmainnet:markLocationAction",
                        tr("File: {0}", tr("MarkLocationAction")),
                        KeyEvent.VK_M, Shortcut.ALT), true, "osmainnet:markLocationAction", true);

        putValue("help", ht("MarkLocationAction"));

        this.dataPath = dataPath;
    }

    public void actionPerformed(ActionEvent e)
    {
        System.out.println(String.format("\nhi there, preparing mark .." ));
        MapFrame mapFrame = MainApplication.getMap();
        // No map frame means no view bounds, so no mark is made.
        if(mapFrame == null) {
            String message = "Please open a layer, e.g. bing aerial images, before requesting osmai data for a tile";
            System.out.println(message);
            JOptionPane.showMessageDialog(null, message);
            return;
        }
        // center of the visible area
        Bounds bounds = mapFrame.mapView.getRealBounds();
        // Average of the view's edges in degrees; this centre is used both in the file name and in
        // the file contents.
        double meanLat = 0.5 * ( bounds.getMinLat() + bounds.getMaxLat() );
        double meanLon = 0.5 * ( bounds.getMinLon() + bounds.getMaxLon() );
        System.out.println(String.format("bounds are: %s %s %s %s)", bounds.getMinLat(), bounds.getMaxLat(), bounds.getMinLon(), bounds.getMaxLon()));
        System.out.println(String.format("center is: %s %s)", meanLat, meanLon));

        // now write the file
        // ===================
        // Folder: [<DATA dir>]/MARK
        // Filename: MARK_LAT_38.12345_LON_-16.54321.txt
        // contents: 38.12345,-16.54321
        String tileType = "MARK";
        String path = Paths.get(dataPath, tileType).toString();
        System.out.println(String.format("\nthis.dataPath: %s\n", dataPath));
        System.out.println(String.format("\npath: %s\n", path));
        // The mark file is placed directly in this folder, so the folder itself is created rather
        // than the parent of a built path.
        File directory = new File(path);
        if (!directory.exists()){
            directory.mkdirs();
        }

        // %s prints each double in its Double.toString form at full precision, so marking the same
        // centre twice yields the same name and the second write replaces the first.
        String filename = String.format("MARK_LAT_%s_LON_%s.txt", meanLat, meanLon);
        File fileTmp = new File(path,filename);
        String pathAndFilename = fileTmp.getPath();
        System.out.println(String.format("writing file: %s", pathAndFilename));
        String fileContents = String.format("%s,%s", meanLat, meanLon);
        // Opened without append and in UTF-8; try-with-resources closes the writer even when write
        // throws.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(pathAndFilename), "utf-8"))) {
            writer.write(fileContents);
        }
        catch (IOException ex){
            ex.printStackTrace();
            String message = String.format("IOException in MarkLocationAction  \nWas writing file:\n%s", pathAndFilename);
            JOptionPane.showMessageDialog(null, message, "IOException in MarkLocationAction", JOptionPane.INFORMATION_MESSAGE);
            // Returning skips "mark done", so that message appears only after a successful write.
            return;
        }
        System.out.println(String.format("mark done \n" ));
    }

}
