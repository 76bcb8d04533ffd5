/*
 * Exercises the tile download and extraction path end to end inside a started JOSM, and also calls
 * the naming and unpacking helpers directly. A local HttpServer serves archives from a temporary
 * folder, and the osmai.url preference points getTarURL at it, so the menu action's downloads
 * reach this server. The handler records every request path in requests and truncates the one path
 * held in cut. Each end-to-end test centres the map on its own tile, queues dialog answers, then
 * clicks the menu item. Every test uses a different tile, so files left by one test never match
 * another's paths.
 */
package org.openstreetmap.josm.plugins.osmai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openstreetmap.gui.jmapviewer.interfaces.ICoordinate;
import org.openstreetmap.gui.jmapviewer.tilesources.BingAerialTileSource;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;
import org.openstreetmap.josm.spi.preferences.Config;

import com.sun.net.httpserver.HttpServer;

class OsmAIPluginTest {
    private static final String MENU = "osmai";
    private static final String OPEN = "OpenAnalysedTileAction";
    private static HttpServer server;
    private static Path served;
    /**
     * The handler thread appends and the test thread reads, so a copy-on-write list is used; tests
     * compare its size or search it rather than clearing it.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static String dataPath;
    /**
     * Volatile because the test thread sets it and the handler thread reads it; it stays set after
     * its test, and the other tiles' paths never equal it.
     */
    private static volatile String cut;

    @BeforeAll
    static void start() throws Exception {
        assertInstanceOf(OsmAIPlugin.class, JosmTestSupport.start("osmai"));
        dataPath = JosmTestSupport.home().resolve("plugins/osmai/data").toString();
        served = Files.createTempDirectory("osmai-served");
        // Port 0 lets the system pick a free port, which is read back when the preference is
        // written; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            // Request paths mirror files under served, so a test publishes an archive just by
            // writing it there, e.g. /osmai/unmapped/master/ZOOM_18/11/33/01/31.tar.
            Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // Content length 0 means chunked transfer, so the client has no size to check against
            // and only learns of the cut when the stream breaks after half the bytes.
            if (exchange.getRequestURI().getPath().equals(cut)) {
                // half the archive, then the connection drops
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("connection dropped");
            }
            // Unpublished paths answer 404 with length -1, meaning no body, so the download fails
            // instead of saving an empty archive.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Replaces the default base that getTarURL puts in front of /osmai/unmapped/master.
        Config.getPref().put("osmai.url", "http://127.0.0.1:" + server.getAddress().getPort());
        JosmTestSupport.openMap(new DataSet(), 0, 0);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Centres the map on the tile and returns its digit pairs d1..d5. */
    private static String[] centreOn(int x, int y) throws Exception {
        // The midpoint between this tile's north-west corner and its diagonal neighbour's lies
        // inside tile (x, y) at zoom 18.
        BingAerialTileSource source = new BingAerialTileSource();
        ICoordinate nw = source.tileXYToLatLon(x, y, 18);
        ICoordinate se = source.tileXYToLatLon(x + 1, y + 1, 18);
        JosmTestSupport.centre((nw.getLat() + se.getLat()) / 2, (nw.getLon() + se.getLon()) / 2);
        String[] d = new String[5];
        int place = 100000;
        // Pair i joins the y and x digits at place 10^(5-i), as the path builders do; x=131100,
        // y=130300 gives 11, 33, 01, 31, 00.
        for (int i = 0; i < 5; i++, place /= 10) {
            d[i] = "" + y / place % 10 + x / place % 10;
        }
        return d;
    }

    /**
     * Nests the archives as the extractor unpacks them: the outer d[3].tar holds d[3]/d[4].tar.gz,
     * which lands beside the .tar; that holds d[4]/<tile file>, which lands beside the .tar.gz,
     * where getFullFilename looks.
     */
    private static void serveArchive(int x, int y, String[] d, String osm) throws IOException {
        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(tgz))) {
            tar.putArchiveEntry(new TarArchiveEntry(d[4] + "/"));
            tar.closeArchiveEntry();
            add(tar, d[4] + "/UNMAPPED_ZOOM_18_TILEY_" + y + "_TILEX_" + x + ".osm", osm.getBytes(StandardCharsets.UTF_8));
        }
        File folder = served.resolve(String.join("/", "osmai/unmapped/master/ZOOM_18", d[0], d[1], d[2])).toFile();
        folder.mkdirs();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(new File(folder, d[3] + ".tar")))) {
            tar.putArchiveEntry(new TarArchiveEntry(d[3] + "/"));
            tar.closeArchiveEntry();
            add(tar, d[3] + "/" + d[4] + ".tar.gz", tgz.toByteArray());
        }
    }

    /**
     * The tar header records the size, so it must be set before the entry is put and must equal
     * the bytes written.
     */
    private static void add(TarArchiveOutputStream tar, String name, byte[] data) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    /**
     * Two nodes and one building tag prove the served file, not some other data, became the layer;
     * the request check proves it came over HTTP.
     */
    @Test
    void yesDownloadsTheBlockAndOpensTheTileAsALayer() throws Exception {
        int x = 131100, y = 130300;
        String[] d = centreOn(x, y);
        serveArchive(x, y, d, "<?xml version='1.0' encoding='UTF-8'?><osm version='0.6'>"
                + "<node id='-1' lat='0.1' lon='0.1'><tag k='building' v='yes'/></node>"
                + "<node id='-2' lat='0.2' lon='0.2'/></osm>");
        var confirm = JosmTestSupport.answer("Yes");
        JosmTestSupport.click(JosmTestSupport.menuItem(MENU, OPEN));
        // DownloadTar's dialog is recognised by its title or its closing question.
        assertTrue(confirm.get().contains("Request permission") || confirm.get().contains("OK to proceed?"));
        OsmDataLayer layer = JosmTestSupport.waitForLayer("UNMAPPED_ZOOM_18_TILEY_" + y + "_TILEX_" + x + ".osm");
        assertEquals(2, layer.getDataSet().getNodes().size());
        assertEquals(1, layer.getDataSet().getNodes().stream().filter(n -> n.hasTag("building", "yes")).count());
        assertTrue(requests.contains("/osmai/unmapped/master/ZOOM_18/" + d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3] + ".tar"));
    }

    /**
     * No makes DownloadTar throw before any request, so the count stays the same; only the .tar is
     * checked, because getTar creates its folder before asking.
     */
    @Test
    void noDownloadsNothingAndSaysThePermissionWasRefused() throws Exception {
        int x = 131211, y = 130422;
        String[] d = centreOn(x, y);
        int before = requests.size();
        JosmTestSupport.answer("No");
        var message = JosmTestSupport.answer("OK");
        JosmTestSupport.click(JosmTestSupport.menuItem(MENU, OPEN));
        assertTrue(message.get().contains("refused"), message.get());
        assertEquals(before, requests.size());
        assertFalse(new File(dataPath, String.join("/", "ZOOM_18", d[0], d[1], d[2], d[3] + ".tar")).exists());
    }

    /**
     * DownloadTar deletes the partial file after the failed copy, so no truncated .tar remains to
     * be taken later as the whole archive.
     */
    @Test
    void aDroppedDownloadLeavesNoArchiveBehind() throws Exception {
        int x = 131422, y = 130633;
        String[] d = centreOn(x, y);
        serveArchive(x, y, d, "<osm version='0.6'/>");
        cut = "/osmai/unmapped/master/ZOOM_18/" + d[0] + "/" + d[1] + "/" + d[2] + "/" + d[3] + ".tar";
        JosmTestSupport.answer("Yes");
        var message = JosmTestSupport.answer("OK");
        JosmTestSupport.click(JosmTestSupport.menuItem(MENU, OPEN));
        assertTrue(message.get().contains("Downloading the tile's data failed"), message.get());
        assertFalse(new File(dataPath, String.join("/", "ZOOM_18", d[0], d[1], d[2], d[3] + ".tar")).exists());
    }

    /**
     * With the tile's own folder already present, getTileFileHelper throws FileMissingException at
     * once, so no permission dialog appears and only the message needs an answer.
     */
    @Test
    void anExtractedBlockWithoutTheTilesFileGivesTheMissingFileMessage() throws Exception {
        int x = 131305, y = 130512;
        String[] d = centreOn(x, y);
        assertTrue(new File(dataPath, String.join("/", "ZOOM_18", d[0], d[1], d[2], d[3], d[4])).mkdirs());
        var message = JosmTestSupport.answer("OK");
        JosmTestSupport.click(JosmTestSupport.menuItem(MENU, OPEN));
        assertTrue(message.get().contains("no analysed data for this tile"), message.get());
    }

    /**
     * x=128980, y=82903 give pairs 01, 82, 28, 99, 08; y has five digits, so its hundred-thousands
     * digit is 0. An empty suffix adds no underscore, while rect adds _rect.
     */
    @Test
    void tileFilesAreNamedByDigitPairsWithAnOptionalSuffix() throws Exception {
        File base = JosmTestSupport.tempDir("osmai-naming");
        File plain = new File(base, "ZOOM_18/01/82/28/99/08/UNMAPPED_ZOOM_18_TILEY_82903_TILEX_128980.osm");
        File suffixed = new File(plain.getParentFile(), "UNMAPPED_ZOOM_18_TILEY_82903_TILEX_128980_rect.osm");
        assertTrue(plain.getParentFile().mkdirs());
        assertTrue(plain.createNewFile());
        assertTrue(suffixed.createNewFile());
        assertEquals(plain.getAbsolutePath(), TilePathTools.getTileFile(base.getPath(), 18, 128980, 82903, "UNMAPPED", "", ".osm"));
        assertEquals(suffixed.getAbsolutePath(), TilePathTools.getTileFile(base.getPath(), 18, 128980, 82903, "UNMAPPED", "rect", ".osm"));
        // the block's folder exists, so a tile without its file is missing rather than downloaded
        assertThrows(FileMissingException.class,
                () -> TilePathTools.getTileFile(base.getPath(), 18, 128980, 82903, "UNMAPPED", "prune", ".osm"));
    }

    /**
     * Neither archive has directory entries, so each file's folders come only from the mkdirs done
     * before writing it.
     */
    @Test
    void unTarMakesTheFoldersOfEntriesThatComeWithoutTheirOwn() throws Exception {
        File base = JosmTestSupport.tempDir("osmai-untar-folders");
        File tarFile = new File(base, "block.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(tarFile))) {
            add(tar, "c/d/tile.osm", "<osm/>".getBytes(StandardCharsets.UTF_8));
        }
        File tgzFile = new File(base, "block.tar.gz");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(tgzFile)))) {
            add(tar, "e/f/tile.osm", "<osm/>".getBytes(StandardCharsets.UTF_8));
        }
        UnTar.extractTarFile(tarFile.getPath(), base.getPath());
        UnTar.extractTarGZFile(tgzFile.getPath(), base.getPath());
        assertTrue(new File(base, "c/d/tile.osm").isFile());
        assertTrue(new File(base, "e/f/tile.osm").isFile());
    }

    /**
     * ../evil.osm resolves outside out, so entryFile throws IOException, which extractTarFile
     * turns into OSMAIException before any byte is written.
     */
    @Test
    void unTarRefusesAnEntryOutsideTheOutputFolder() throws Exception {
        File base = JosmTestSupport.tempDir("osmai-untar");
        File out = new File(base, "out");
        assertTrue(out.mkdir());
        File tarFile = new File(base, "evil.tar");
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(tarFile))) {
            add(tar, "../evil.osm", "<osm/>".getBytes(StandardCharsets.UTF_8));
        }
        assertThrows(OSMAIException.class, () -> UnTar.extractTarFile(tarFile.getPath(), out.getPath()));
        assertFalse(new File(base, "evil.osm").exists());
    }
}
