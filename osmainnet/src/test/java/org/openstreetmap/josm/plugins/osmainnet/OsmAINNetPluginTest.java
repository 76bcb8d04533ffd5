/*
 * Drives the osmainnet plug-in inside a running JOSM through JosmTestSupport. The plug-in is
 * started once with the useJosmPath preference, and a map is opened on one fixed point. Before
 * each test a fresh temporary folder is made and the view is zoomed to a small box around that
 * point and centred on it. Each test then runs one plug-in action and checks either the files it
 * writes under the folder or the data layer it opens. Actions that show a dialog are started with
 * invokeLater, so this thread can press the dialog's button while the action waits.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.josm.actions.DownloadAction;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;

class OsmAINNetPluginTest {
    // the centre of tile x 99614, y 148209 at zoom 18, whose folder is ZOOM_18/10/49/89/26/01
    private static final double LAT = -22.899580811772587;
    private static final double LON = -43.20030212402344;
    /**
     * Folder path under REQUEST, EXPLAIN or RESPONSE where the tests expect the centre tile's
     * files; it ends in a slash so a file name can be appended.
     */
    private static final String TILE = "ZOOM_18/10/49/89/26/01/";
    /**
     * Suffix after the REQUEST, EXPLAIN, RESPONSE or UNMAPPED prefix. Split on underscores,
     * "REQUEST_ZOOM_18_TILEY_148209_TILEX_99614" gives the y at index 4 and the x at index 6,
     * which the visible-area test relies on.
     */
    private static final String NAME = "_ZOOM_18_TILEY_148209_TILEX_99614";
    /**
     * A closed way of three nodes, with the first node repeated at the end, tagged building=yes. A
     * layer loaded from it has three nodes and one way, which the open tests count.
     */
    private static final String BUILDING = "<?xml version='1.0' encoding='UTF-8'?><osm version='0.6'>"
            + "<node id='-1' lat='-22.89955' lon='-43.20035'/><node id='-2' lat='-22.89955' lon='-43.20025'/>"
            + "<node id='-3' lat='-22.89962' lon='-43.20025'/><way id='-4'><nd ref='-1'/><nd ref='-2'/>"
            + "<nd ref='-3'/><nd ref='-1'/><tag k='building' v='yes'/></way></osm>";
    /**
     * Fresh temporary folder for each test, passed to every action as its data root.
     */
    private File data;

    @BeforeAll
    static void start() throws Exception {
        // The extra preference sets osmainnet.useJosmPath, which the folder test expects to put
        // the data under the JOSM home.
        assertInstanceOf(OsmAINNetPlugin.class,
                JosmTestSupport.start("osmainnet", "<tag key=\"osmainnet.useJosmPath\" value=\"true\"/>"));
        // The actions need a map frame; the empty data set only makes JOSM open one.
        JosmTestSupport.openMap(new DataSet(), LAT, LON);
    }

    @BeforeEach
    void centre() throws Exception {
        data = JosmTestSupport.tempDir("osmainnet-data");
        // Zooms to 0.0002 degrees either side of the point before every test, which also undoes
        // the zoomed-out view a test leaves behind.
        JosmTestSupport.runOnEdt(() -> MainApplication.getMap().mapView.zoomTo(
                new Bounds(LAT - 0.0002, LON - 0.0002, LAT + 0.0002, LON + 0.0002)));
        // Centring after the zoom puts the view's centre back on LAT, LON, which the single-tile
        // tests expect in their files.
        JosmTestSupport.centre(LAT, LON);
    }

    private static void run(Action action) throws Exception {
        // Waits for the action through invokeAndWait, so it suits only actions that open no modal
        // dialog; such a dialog would block this call until it closed.
        JosmTestSupport.runOnEdt(() -> action.actionPerformed(null));
    }

    private static double[] latLon(File file) throws Exception {
        // The files hold "lat,lon" as text. Only the first two comma-separated values are parsed,
        // and a file with fewer throws.
        String[] parts = Files.readString(file.toPath()).split(",");
        return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private void write(String relative, String contents) throws Exception {
        File file = new File(data, relative);
        // Creates any missing folders, so a test can place a file at any depth under the data
        // folder.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), contents, StandardCharsets.UTF_8);
    }

    @Test
    void theToolbarsDownloadButtonStaysJosmsOwn() {
        // Keeps the toolbar buttons whose action has the toolbar id "download" and checks each is
        // JOSM's DownloadAction. A count of one means the plug-in added no second download button.
        long download = Stream.of(MainApplication.getToolbar().control.getComponents())
                .filter(c -> c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
                        && "download".equals(((AbstractButton) c).getAction().getValue("toolbar")))
                .peek(c -> assertInstanceOf(DownloadAction.class, ((AbstractButton) c).getAction()))
                .count();
        assertEquals(1, download);
    }

    @Test
    void withTheSettingTheDataLiesInJosmsOwnFolder() throws Exception {
        // The waiter starts before the click because the action's message dialog blocks; it
        // presses OK and returns the dialog's texts.
        var message = JosmTestSupport.answer("OK");
        JosmTestSupport.click(JosmTestSupport.menuItem("osmainnet", "WhereIsDiskDataAction"));
        assertTrue(message.get().contains(JosmTestSupport.home().resolve("plugins/osmainnet/requests_and_responses").toString()),
                message.get());
    }

    @Test
    void analyseTileWritesARequestForTheTileAtTheViewsCentre() throws Exception {
        run(new AnalyseTileAction(data.getPath()));
        // The centre tile's request lies under REQUEST plus the tile folder and must hold the view
        // centre to within 1e-6 degrees.
        double[] centre = latLon(new File(data, "REQUEST/" + TILE + "REQUEST" + NAME + ".txt"));
        assertEquals(LAT, centre[0], 1e-6);
        assertEquals(LON, centre[1], 1e-6);
    }

    @Test
    void analyseVisibleAreaWritesARequestForEachVisibleTileWithItsCentre() throws Exception {
        run(new AnalyseVisibleAreaAction(data.getPath()));
        List<Path> files;
        try (Stream<Path> walk = Files.walk(data.toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Bounds view = MainApplication.getMap().mapView.getRealBounds();
        BingAerialTileSource source = new BingAerialTileSource();
        // Tile count of the view is (x span + 1) times (y span + 1), with the north-west corner
        // from max lat and min lon and the south-east corner from min lat and max lon. For
        // example, columns 99613 to 99615 and rows 148208 to 148210 give 3 × 3 = 9 files.
        int tiles = (source.latLonToTileXY(view.getMinLat(), view.getMaxLon(), 18).getXIndex()
                - source.latLonToTileXY(view.getMaxLat(), view.getMinLon(), 18).getXIndex() + 1)
                * (source.latLonToTileXY(view.getMinLat(), view.getMaxLon(), 18).getYIndex()
                - source.latLonToTileXY(view.getMaxLat(), view.getMinLon(), 18).getYIndex() + 1);
        // Every regular file under the folder is counted, so the action must write exactly one
        // request per tile and nothing else.
        assertEquals(tiles, files.size());
        assertTrue(files.contains(new File(data, "REQUEST/" + TILE + "REQUEST" + NAME + ".txt").toPath()));
        for (Path file : files) {
            String[] name = file.getFileName().toString().replace(".txt", "").split("_");
            int y = Integer.parseInt(name[4]);
            int x = Integer.parseInt(name[6]);
            // A tile's centre is the mean of its north-west corner (x, y) and its south-east
            // corner (x+1, y+1), compared to within 1e-9.
            ICoordinate nw = source.tileXYToLatLon(x, y, 18);
            ICoordinate se = source.tileXYToLatLon(x + 1, y + 1, 18);
            double[] centre = latLon(file.toFile());
            assertEquals((nw.getLat() + se.getLat()) / 2, centre[0], 1e-9);
            assertEquals((nw.getLon() + se.getLon()) / 2, centre[1], 1e-9);
        }

        // a view zoomed out to a region asks to zoom in and writes nothing
        JosmTestSupport.runOnEdt(() -> MainApplication.getMap().mapView.zoomTo(new Bounds(LAT - 1, LON - 1, LAT + 1, LON + 1)));
        var message = JosmTestSupport.answer("OK");
        // Started later on the event dispatch thread, so this thread can answer the message that
        // asks to zoom in.
        SwingUtilities.invokeLater(() -> new AnalyseVisibleAreaAction(data.getPath()).actionPerformed(null));
        assertTrue(message.get().contains("zoom in"), message.get());
        try (Stream<Path> walk = Files.walk(data.toPath())) {
            // An unchanged file count shows the zoomed-out run wrote no request.
            assertEquals(files.size(), walk.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void unTarMakesTheFoldersOfEntriesThatComeWithoutTheirOwn() throws Exception {
        File archive = new File(data, "block.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(archive)))) {
            // The archive holds only the file entry, with no entries for c or c/d, so extraction
            // must create those folders itself.
            TarArchiveEntry entry = new TarArchiveEntry("c/d/tile.osm");
            // The size must equal the six bytes written below, or the tar stream fails when
            // writing or closing the entry.
            entry.setSize(6);
            tar.putArchiveEntry(entry);
            tar.write("<osm/>".getBytes(StandardCharsets.UTF_8));
            tar.closeArchiveEntry();
        }
        UnTar.extractTarGZFile(archive.getPath(), data.getPath());
        assertEquals("<osm/>", Files.readString(new File(data, "c/d/tile.osm").toPath()));
    }

    @Test
    void explainTileAndMarkLocationWriteTheirFiles() throws Exception {
        run(new ExplainTileAction(data.getPath()));
        double[] explained = latLon(new File(data, "EXPLAIN/" + TILE + "EXPLAIN" + NAME + ".txt"));
        assertEquals(LAT, explained[0], 1e-6);
        run(new MarkLocationAction(data.getPath()));
        // Mark files are named after their own coordinates, so the expected name is rebuilt from
        // the values parsed out of the single file.
        File[] marks = new File(data, "MARK").listFiles();
        assertEquals(1, marks.length);
        double[] marked = latLon(marks[0]);
        assertEquals("MARK_LAT_" + marked[0] + "_LON_" + marked[1] + ".txt", marks[0].getName());
        assertEquals(LON, marked[1], 1e-6);
    }

    @Test
    void openLatestAnalysedTileOpensTheNewestResponse() throws Exception {
        write("RESPONSE/ZOOM_18/10/49/89/26/02/RESPONSE_ZOOM_18_TILEY_148209_TILEX_99624.osm", "<osm version='0.6'/>");
        // An old modification time of 1000 ms makes the files written afterwards at the centre
        // tile newer than this neighbour.
        new File(data, "RESPONSE/ZOOM_18/10/49/89/26/02/RESPONSE_ZOOM_18_TILEY_148209_TILEX_99624.osm").setLastModified(1000);
        // A _rect response of the same tile sits beside the plain one; the layer that must open is
        // the plain response, whose building way is counted.
        write("RESPONSE/" + TILE + "RESPONSE" + NAME + "_rect.osm", "<osm version='0.6'/>");
        write("RESPONSE/" + TILE + "RESPONSE" + NAME + ".osm", BUILDING);
        run(new OpenLatestAnalysedTileAction(data.getPath()));
        // Loading ends asynchronously, so the test polls for a layer named after the opened file.
        OsmDataLayer layer = JosmTestSupport.waitForLayer("RESPONSE" + NAME + ".osm");
        assertEquals(1, layer.getDataSet().getWays().stream().filter(w -> w.hasTag("building", "yes")).count());
    }

    @Test
    void openNearestRectOpensTheRectResponseForTheTileAndSaysWhenItIsMissing() throws Exception {
        var missing = JosmTestSupport.answer("OK");
        // No rect file exists yet, so the message must name the missing file and ask to analyse
        // the tile first.
        SwingUtilities.invokeLater(() -> new OpenNearestRect(data.getPath()).actionPerformed(null));
        String text = missing.get();
        assertTrue(text.contains("RESPONSE" + NAME + "_rect.osm") && text.contains("analyse the tile first"), text);

        write("RESPONSE/" + TILE + "RESPONSE" + NAME + "_rect.osm", BUILDING);
        run(new OpenNearestRect(data.getPath()));
        OsmDataLayer layer = JosmTestSupport.waitForLayer("RESPONSE" + NAME + "_rect.osm");
        // The rect response holds the three nodes of BUILDING.
        assertEquals(3, layer.getDataSet().getNodes().size());
    }

    @Test
    void openAnalysedTileOpensALocalUnmappedTile() throws Exception {
        // The unmapped file sits under the tile folder directly in the data root, with no REQUEST
        // or RESPONSE folder above it.
        write(TILE + "UNMAPPED" + NAME + ".osm", BUILDING);
        run(new OpenAnalysedTileAction(data.getPath()));
        OsmDataLayer layer = JosmTestSupport.waitForLayer("UNMAPPED" + NAME + ".osm");
        assertEquals(1, layer.getDataSet().getWays().size());
    }

    @Test
    void withoutAMapTheActionsAskForALayer() throws Exception {
        // Removing every layer closes the map frame, so the action has no view to take a tile
        // from.
        JosmTestSupport.closeMap();
        try {
            var message = JosmTestSupport.answer("OK");
            SwingUtilities.invokeLater(() -> new OpenNearestOrthog(data.getPath()).actionPerformed(null));
            assertTrue(message.get().contains("Please open a layer"));
            // An empty data folder shows the action wrote nothing.
            assertEquals(0, data.list().length);
        } finally {
            // Reopening the map in finally leaves the shared JOSM usable by later tests, whatever
            // order they run in.
            JosmTestSupport.openMap(new DataSet(), LAT, LON);
        }
    }
}
