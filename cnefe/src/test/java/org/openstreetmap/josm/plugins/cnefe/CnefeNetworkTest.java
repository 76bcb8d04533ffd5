/*
 * Runs the plug-in's network jobs against local HTTP servers that each test starts from Python
 * scripts: the MVT token sync, the Overpass download of the visible area and the auto-updater.
 * JOSM is switched online for the whole class and back offline afterwards. Background jobs are
 * awaited by polling until their named thread has ended. The sync and updater tests put back the
 * preferences they change in finally blocks.
 */
package org.openstreetmap.josm.plugins.cnefe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openstreetmap.josm.data.Bounds;
import org.openstreetmap.josm.data.UserIdentityManager;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.io.NetworkManager;
import org.openstreetmap.josm.io.OnlineResource;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;
import org.openstreetmap.josm.spi.preferences.Config;

/** The jobs that talk to servers, run against the stand-ins in stubs/ started by the tests. */
class CnefeNetworkTest {

    @BeforeAll
    static void start() throws Exception {
        CnefeFixture.start();
        // JOSM runs offline in the tests; these jobs reach the OSM and Overpass stand-ins
        NetworkManager.setOnline(OnlineResource.ALL);
    }

    @AfterAll
    static void offline() {
        NetworkManager.setOffline(OnlineResource.ALL);
    }

    /** Waits until the plug-in's background thread of that name has ended. */
    private static void waitForThread(String name) throws InterruptedException {
        // Checks every live thread until none with this name is alive; a thread that has already
        // ended, or never started, lets it return at once.
        JosmTestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> name.equals(t.getName()) && t.isAlive()), 30);
    }

    /**
     * null logs out: it clears the stored name and password and makes the identity anonymous. A
     * name stores it with the password "secret" and re-reads the identity from the preferences, so
     * the sync has to identify the account through the server.
     */
    private static void login(String user) {
        Config.getPref().put("osm-server.username", user);
        Config.getPref().put("osm-server.password", user == null ? null : "secret");
        if (user == null) {
            UserIdentityManager.getInstance().setAnonymous();
        } else {
            UserIdentityManager.getInstance().initFromPreferences();
        }
    }

    @Test
    void syncNowAppliesTheMvtUrlApprovedForTheLoggedInAccount() throws Exception {
        // Two servers run the same script: the first approves the account, and the second, started
        // with --approved 1, acts as the refusing token service.
        try (StubServer account = StubServer.start("python3", "../stubs/osm-account-and-cnefe-token.py", "--port", "0");
             StubServer refusing = StubServer.start("python3", "../stubs/osm-account-and-cnefe-token.py",
                     "--port", "0", "--approved", "1")) {
            Config.getPref().put("osm-server.url", account.url("/api"));
            Config.getPref().put("osm-server.auth-method", "basic");
            Config.getPref().put(CnefeMvtTokenSync.PREF_TOKEN_URL, account.url("/token"));

            // Logged out, a manual sync has to stop before any network call: the server receives
            // no request and no uid is cached.
            login(null);
            CnefeMvtTokenSync.syncAsync(true);
            waitForThread("cnefe-mvt-token-sync");
            assertTrue(account.requests().isEmpty(), account.requests().toString());
            assertEquals("", CnefeMvtTokenSync.getCachedUid());

            // Logged in, the sync fetches the user details, caches the uid and installs the
            // approved URL in both the imagery entry and the MVT preference.
            login("mapper");
            CnefeMvtTokenSync.syncAsync(true);
            waitForThread("cnefe-mvt-token-sync");
            String uid = CnefeMvtTokenSync.getCachedUid();
            assertEquals(String.valueOf(UserIdentityManager.getInstance().getUserId()), uid);
            assertEquals("mapper", UserIdentityManager.getInstance().getUserName());
            String url = CnefeFixture.cnefeImagery().getUrl();
            assertTrue(url.startsWith(account.url("").replace("127.0.0.1", "localhost") + "/mvt/{zoom}/{x}/{y}.pbf?token="), url);
            assertEquals(url, Config.getPref().get(CnefeConfigAction.PREF_MVT_URL));

            // With the refusing service the request still carries the cached uid, and both the
            // imagery URL and the preference keep their earlier value.
            Config.getPref().put(CnefeMvtTokenSync.PREF_TOKEN_URL, refusing.url("/token"));
            CnefeMvtTokenSync.syncAsync(true);
            waitForThread("cnefe-mvt-token-sync");
            assertTrue(refusing.requests().get(0).contains("/token?uid=" + uid), refusing.requests().toString());
            assertEquals(url, CnefeFixture.cnefeImagery().getUrl());
            assertEquals(url, Config.getPref().get(CnefeConfigAction.PREF_MVT_URL));

            // nothing listens on port 1: a refused connection has no message of its own
            Config.getPref().put(CnefeMvtTokenSync.PREF_TOKEN_URL, "http://127.0.0.1:1/token");
            // The refused connection carries no message of its own, so the notification shows the
            // exception's class name, and waitForText waits until it appears.
            CnefeMvtTokenSync.syncAsync(true);
            JosmTestSupport.waitForText("java.net.ConnectException");
        } finally {
            // Runs even when an assertion fails: the imagery entry is removed, the MVT preference
            // emptied and the account logged out, so later tests start logged out with no CNEFE
            // imagery.
            JosmTestSupport.runOnEdt(() -> CnefeImageryManager.removeImageryEntry(""));
            Config.getPref().put(CnefeConfigAction.PREF_MVT_URL, "");
            login(null);
        }
    }

    @Test
    void overpassButtonDownloadsExactlyTheObjectsInsideTheView() throws Exception {
        // The view is ±0.002° around this point. Nodes 1 and 2 lie inside it; nodes 3, 4 and 5 lie
        // about 0.05° away. Way 10 joins node 2 (inside) to node 3 (outside), and way 11 joins
        // nodes 4 and 5, both outside.
        double lat = -23.5;
        double lon = -46.6;
        Path osm = Files.createTempFile("overpass", ".osm");
        Files.writeString(osm, "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n"
                + node(1, lat, lon) + node(2, lat + 0.0001, lon + 0.0001) + node(3, lat + 0.05, lon)
                + node(4, lat + 0.05, lon + 0.01) + node(5, lat - 0.05, lon)
                + "<way id='10' version='1'><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/></way>\n"
                + "<way id='11' version='1'><nd ref='4'/><nd ref='5'/><tag k='highway' v='service'/></way>\n</osm>\n");
        try (StubServer overpass = StubServer.start("python3", "../stubs/overpass-api.py", osm.toString(), "--port", "0")) {
            // JOSM's Overpass reader takes its server from this preference, so the action queries
            // the local server.
            Config.getPref().put("download.overpass.server", overpass.url("/api/"));
            DataSet ds = CnefeFixture.newLayer("overpass");
            JosmTestSupport.runOnEdt(() -> MainApplication.getMap().mapView.zoomTo(
                    new Bounds(lat - 0.002, lon - 0.002, lat + 0.002, lon + 0.002)));
            // Read after zooming, because the action downloads getRealBounds and the recorded data
            // source is compared with exactly this box.
            Bounds view = MainApplication.getMap().mapView.getRealBounds();
            JosmTestSupport.runOnEdt(() -> CnefeOverpassDownloadAction.getInstance().actionPerformed(null));
            // Waits for both the way and the data source, so the assertions below see the merged
            // result and the recorded area together.
            JosmTestSupport.waitFor(() -> ds.getWays().size() == 1 && !ds.getDataSources().isEmpty(), 30);
            // the visible area is recorded as downloaded
            assertEquals(List.of(view), ds.getDataSourceBounds());
            // nodes 1 and 2 are in view; way 10 has node 2 in view, so it comes with its node 3
            assertEquals(Set.of(1L, 2L, 3L), ds.getNodes().stream().map(OsmPrimitive::getId).collect(Collectors.toSet()));
            // Way 11 is absent, because neither of its nodes is in view.
            assertEquals(10L, ds.getWays().iterator().next().getId());
            assertTrue(overpass.requests().get(0).contains("interpreter"), overpass.requests().toString());
        }
    }

    private static String node(long id, double lat, double lon) {
        return "<node id='" + id + "' version='1' lat='" + lat + "' lon='" + lon + "'/>\n";
    }

    @Test
    void checkNowInstallsANewJarOnceAndRefusesPagesAndMissingFiles() throws Exception {
        // The updater's plugin directory has to lie under XDG_DATA_HOME, so the test writes and
        // deletes files only inside its own data home.
        Path plugins = CnefeAutoUpdater.resolvePluginDirectory();
        assertTrue(plugins.startsWith(Path.of(System.getenv("XDG_DATA_HOME"))), plugins.toString());
        Path served = Files.createTempDirectory("cnefe-updates");
        // The served jar is the plug-in's own built jar, whose path comes in through the
        // plugin.jar system property.
        byte[] jar = Files.readAllBytes(Path.of(System.getProperty("plugin.jar")));
        Files.write(served.resolve("cnefe.jar"), jar);
        Files.writeString(served.resolve("page.html"), "<!DOCTYPE html><html><body>" + "x".repeat(2000) + "</body></html>");
        Path installed = plugins.resolve("cnefe.jar");
        Path pending = plugins.resolve("cnefe.jar.pending");
        Files.deleteIfExists(installed);
        // Python's standard http.server serves the temporary directory, and -u keeps its output
        // unbuffered.
        try (StubServer updates = StubServer.start("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1",
                "--directory", served.toString())) {
            Config.getPref().put(CnefeAutoUpdater.PREF_DOWNLOAD_URL, updates.url("/cnefe.jar"));
            CnefeAutoUpdater.checkForUpdatesAsync(true);
            waitForThread("cnefe-auto-updater");
            assertArrayEquals(jar, Files.readAllBytes(installed));
            long installedAt = Files.getLastModifiedTime(installed).toMillis();

            // A second check against the same jar must leave the installed file alone, so its
            // modification time stays the same.
            CnefeAutoUpdater.checkForUpdatesAsync(true);
            waitForThread("cnefe-auto-updater");
            assertEquals(installedAt, Files.getLastModifiedTime(installed).toMillis());

            // Neither an HTML page nor a missing file may replace the installed jar or leave a
            // .pending file behind.
            for (String path : new String[] {"/page.html", "/missing.jar"}) {
                Config.getPref().put(CnefeAutoUpdater.PREF_DOWNLOAD_URL, updates.url(path));
                CnefeAutoUpdater.checkForUpdatesAsync(true);
                waitForThread("cnefe-auto-updater");
                // the updater tries the URL, then the URL with /download, and gives up
                assertTrue(updates.requests().stream().anyMatch(r -> r.contains(path + "/download")));
                assertArrayEquals(jar, Files.readAllBytes(installed));
                assertFalse(Files.exists(pending));
            }
        } finally {
            Config.getPref().put(CnefeAutoUpdater.PREF_DOWNLOAD_URL, null);
        }
        // Shows that putting null removed the preference instead of storing a value.
        assertNull(Config.getPref().get(CnefeAutoUpdater.PREF_DOWNLOAD_URL, null));
    }
}
