/*
 * Finds the most recently modified suffix-less response file anywhere under <dataPath>/RESPONSE
 * and opens it as a new layer. The tree is walked recursively, so this code needs no knowledge of
 * the digit-nested folders TilePathTools builds. When the folder is missing, the walk fails or no
 * name matches, the user is told to analyse a tile first.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import static org.openstreetmap.josm.gui.help.HelpUtil.ht;
import static org.openstreetmap.josm.tools.I18n.tr;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.actions.OpenFileAction;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Opens, as a new layer, the newest analysed tile the analyser wrote:
 * the newest [<DATA dir>]/RESPONSE/.../RESPONSE_ZOOM_<z>_TILEY_<y>_TILEX_<x>.osm (no shape suffix).
 */
public class OpenLatestAnalysedTileAction extends JosmAction {
    private final String dataPath;

    public OpenLatestAnalysedTileAction(String dataPath) {
        super(tr("OpenLatestAnalysedTileAction"), "open",
                tr("Open the latest analysed tile"), Shortcut.registerShortcut(
                        "osmainnet:openLatestAnalysedTileAction",
                        tr("File: {0}", tr("OpenLatestAnalysedTileAction")),
                        KeyEvent.VK_L, Shortcut.ALT_SHIFT), true, "osmainnet:openLatestAnalysedTileAction", true);

        putValue("help", ht("OpenLatestAnalysedTileAction"));

        this.dataPath = dataPath;
    }

    public void actionPerformed(ActionEvent e)
    {
        Path responses = Paths.get(dataPath, "RESPONSE");
        Optional<Path> latest = Optional.empty();
        // Files.walk throws on a missing start folder, so this check lets a fresh setup fall
        // through to the message instead of a stack trace.
        if (Files.isDirectory(responses)) {
            // Try-with-resources closes the directory handles the walk holds open.
            try (Stream<Path> files = Files.walk(responses)) {
                // matches needs the whole name to fit, so
                // RESPONSE_ZOOM_18_TILEY_82903_TILEX_128980.osm is kept while the same name with
                // _<shape> before .osm is skipped.
                latest = files.filter(p -> p.getFileName().toString().matches("RESPONSE_ZOOM_\\d+_TILEY_\\d+_TILEX_\\d+\\.osm"))
                        .max(Comparator.comparingLong(p -> p.toFile().lastModified()));
            } catch (IOException ex) {
                // Any walk error leaves latest empty, so the user still gets the message below.
                ex.printStackTrace();
            }
        }
        if (!latest.isPresent()) {
            String message = String.format("No analysed tile exists yet in\n%s\nPlease analyse a tile first (AnalyseTileAction).", responses);
            System.out.println(message);
            JOptionPane.showMessageDialog(null, message);
            return;
        }
        File file = latest.get().toFile();
        System.out.println(String.format("opening latest analysed tile: %s", file));
        OpenFileAction.openFiles(Collections.singletonList(file));
    }
}
