/*
 * Downloads every object in the visible map area from the Overpass API into the active data layer
 * (or a new layer when there is none). The query goes through JOSM's own Overpass reader, with the
 * server JOSM is configured with (download.overpass.server), and JOSM's download task, which merges
 * the result and reports errors as any download does.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.actions.downloadtasks.DownloadOsmTask;
import org.openstreetmap.josm.actions.downloadtasks.DownloadParams;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.download.OverpassDownloadSource;
import org.openstreetmap.josm.io.OverpassDownloadReader;
import org.openstreetmap.josm.tools.Shortcut;

public class CnefeOverpassDownloadAction extends JosmAction {
    private static final CnefeOverpassDownloadAction INSTANCE = new CnefeOverpassDownloadAction();

    private CnefeOverpassDownloadAction() {
        super("Baixar dados da área visível (Overpass)",
                "download-overpass",
                "Baixa todos os objetos da área visível do mapa pela API Overpass para a camada ativa",
                Shortcut.registerShortcut("cnefe:overpassDownload", "CNEFE: Baixar área visível (Overpass)",
                        KeyEvent.VK_UNDEFINED, Shortcut.NONE),
                true,
                "cnefe-overpass-download",
                true);
    }

    public static CnefeOverpassDownloadAction getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (MainApplication.getMap() == null || MainApplication.getMap().mapView == null) {
            JOptionPane.showMessageDialog(MainApplication.getMainFrame(),
                    "Abra uma camada ou imagem e posicione o mapa na área que deseja baixar.",
                    "CNEFE - Nenhum mapa aberto", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Bounds area = MainApplication.getMap().mapView.getRealBounds();
        // JOSM's full-download query (the nodes of the area, what uses them and what that uses):
        // only for this query does JOSM record the area as downloaded, as a data source of the layer
        OverpassDownloadReader reader = new OverpassDownloadReader(area,
                OverpassDownloadReader.OVERPASS_SERVER.get(), OverpassDownloadSource.FULL_DOWNLOAD_QUERY);
        new DownloadOsmTask().download(reader, new DownloadParams().withNewLayer(false), area, null);
    }

    @Override
    protected void updateEnabledState() {
        setEnabled(true);
    }
}
