package org.openstreetmap.josm.plugins.cnefe;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Arrays;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.imagery.ImageryInfo;
import org.openstreetmap.josm.data.imagery.ImageryLayerInfo;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.gui.mappaint.MapPaintStyles;
import org.openstreetmap.josm.gui.mappaint.StyleSource;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;

/** JOSM with the cnefe plug-in loaded, a map open, and small builders for the tests' data. */
final class CnefeFixture {
    static final double LAT = -22.9;
    static final double LON = -43.2;
    static final String HIGHLIGHT_STYLE = "CNEFE - Destaca selecionados, esmaece os demais";

    private CnefeFixture() {
    }

    static void start() throws Exception {
        // the network checks at start-up are the next issue's; here they stay off
        assertInstanceOf(CnefePlugin.class, JosmTestSupport.start("cnefe",
                "<tag key=\"plugins.cnefe.auto.update\" value=\"false\"/>",
                "<tag key=\"plugins.cnefe.mvt.auto_sync\" value=\"false\"/>"));
        if (MainApplication.getMap() == null) {
            JosmTestSupport.openMap(new DataSet(), LAT, LON);
        }
    }

    /** Adds a new data layer, which becomes the active one. */
    static DataSet newLayer(String name) throws Exception {
        DataSet ds = new DataSet();
        JosmTestSupport.runOnEdt(() -> MainApplication.getLayerManager().addLayer(new OsmDataLayer(ds, name, null)));
        return ds;
    }

    static Node node(DataSet ds, double lat, double lon, String... tags) {
        Node n = new Node(new LatLon(lat, lon));
        tag(n, tags);
        ds.addPrimitive(n);
        return n;
    }

    /** A node as downloaded from the server, with its id and version 1. */
    static Node uploaded(DataSet ds, long id, double lat, double lon, String... tags) {
        Node n = new Node(id, 1);
        n.setCoor(new LatLon(lat, lon));
        tag(n, tags);
        ds.addPrimitive(n);
        return n;
    }

    static Way way(DataSet ds, Node a, Node b, String... tags) {
        Way w = new Way();
        w.setNodes(Arrays.asList(a, b));
        tag(w, tags);
        ds.addPrimitive(w);
        return w;
    }

    static void tag(OsmPrimitive p, String... tags) {
        for (int i = 0; i < tags.length; i += 2) {
            p.put(tags[i], tags[i + 1]);
        }
    }

    static void select(DataSet ds, OsmPrimitive... primitives) throws Exception {
        JosmTestSupport.runOnEdt(() -> ds.setSelected(Arrays.asList(primitives)));
    }

    /** Runs an action later on the event dispatch thread, so that its dialogs can be answered. */
    static void later(Action action) {
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
    }

    static ImageryInfo cnefeImagery() {
        return ImageryLayerInfo.instance.getLayers().stream()
                .filter(i -> CnefeImageryManager.LAYER_NAME.equals(i.getName())).findFirst().orElse(null);
    }

    static StyleSource style(String title) {
        for (StyleSource source : MapPaintStyles.getStyles().getStyleSources()) {
            if (title.equals(source.title)) {
                return source;
            }
        }
        return null;
    }
}
