/*
 * Keeps the "CNEFE 2022 / IBGE" MVT imagery entry in step with the URL the CNEFE token service has
 * approved for the OSM account JOSM is logged in with. syncAsync finds that account (fetching the
 * user details from JOSM's OSM server when JOSM only knows the user name), caches its uid, asks the
 * token service for the approved URL of that uid and applies it as the settings dialog's OK does.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.openstreetmap.josm.data.UserIdentityManager;
import org.openstreetmap.josm.data.osm.UserInfo;
import org.openstreetmap.josm.gui.progress.NullProgressMonitor;
import org.openstreetmap.josm.io.OsmServerUserInfoReader;
import org.openstreetmap.josm.spi.preferences.Config;

/**
 * Every member is static, and all callers share the one RUNNING flag, so at most one sync thread
 * runs at a time.
 */
public final class CnefeMvtTokenSync {
    /**
     * Read with a default of true, so automatic syncs run unless this preference is set to false.
     */
    public static final String PREF_AUTO_SYNC = "plugins.cnefe.mvt.auto_sync";
    /**
     * Written as soon as the account's uid is known, before the token request, so the uid stays
     * cached even when the token service refuses or cannot be reached; empty until then.
     */
    public static final String PREF_CACHED_UID = "plugins.cnefe.mvt.uid";
    public static final String PREF_TOKEN_URL = "plugins.cnefe.mvt.token_url";
    /** Token service of the CNEFE portal: {@code GET <address>?uid=<uid>} gives the approved MVT URL. */
    public static final String DEFAULT_TOKEN_URL = "https://portal.example/api/mvt-token.php";

    /**
     * Claimed by the compareAndSet in syncAsync and released in the worker's finally block, so a
     * sync that throws still frees the slot for the next call.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private CnefeMvtTokenSync() {
    }

    public static boolean isAutoSyncEnabled() {
        return Config.getPref().getBoolean(PREF_AUTO_SYNC, true);
    }

    public static String getCachedUid() {
        return Config.getPref().get(PREF_CACHED_UID, "");
    }

    /**
     * manual=true skips the auto-sync preference and turns each silent return into a notification.
     * The call returns at once; the work runs on a daemon thread named cnefe-mvt-token-sync, and
     * the tests wait on that name.
     */
    public static void syncAsync(boolean manual) {
        if (!manual && !isAutoSyncEnabled()) {
            return;
        }
        // compareAndSet checks and claims the flag in one atomic step, so a second call made
        // during a sync returns here and no second request starts.
        if (!RUNNING.compareAndSet(false, true)) {
            if (manual) {
                notifyUser("Já existe uma sincronização do token MVT em andamento.");
            }
            return;
        }
        Thread t = new Thread(() -> {
            try {
                runSync(manual);
            } finally {
                RUNNING.set(false);
            }
        }, "cnefe-mvt-token-sync");
        // A daemon thread, so a request still waiting on its timeouts (15 s to connect, 30 s for
        // the response) does not keep JOSM from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static void runSync(boolean manual) {
        try {
            UserIdentityManager identity = UserIdentityManager.getInstance();
            if (identity.isAnonymous()) {
                if (manual) {
                    notifyUser("Nenhuma conta OSM conectada no JOSM. Faça login em Preferências → Servidor OSM.");
                }
                return;
            }
            // When JOSM knows only the user name, the user details are fetched from the configured
            // OSM server and stored, so getUserId below returns the account's uid; a failed fetch
            // throws into the catch block.
            if (!identity.isFullyIdentified()) {
                UserInfo info = new OsmServerUserInfoReader().fetchUserInfo(NullProgressMonitor.INSTANCE);
                identity.setFullyIdentified(info.getDisplayName(), info);
            }
            String uid = String.valueOf(identity.getUserId());
            Config.getPref().put(PREF_CACHED_UID, uid);

            String tokenUrl = Config.getPref().get(PREF_TOKEN_URL, DEFAULT_TOKEN_URL);
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(
                    tokenUrl + "?uid=" + URLEncoder.encode(uid, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // A status other than 200 and a body that normalizes to an empty string both count as
            // no approved token, and the current MVT URL is left as it is.
            String newUrl = CnefeImageryManager.normalizeMvtUrl(response.body());
            if (response.statusCode() != 200 || newUrl.isEmpty()) {
                if (manual) {
                    notifyUser("A conta OSM (UID: " + uid + ") ainda não tem um token MVT aprovado.");
                }
                return;
            }

            // Read on the worker thread before the switch to the event dispatch thread, and handed
            // to syncImageryEntry together with the new URL.
            String previousUrl = Config.getPref().get(CnefeConfigAction.PREF_MVT_URL, "");
            // invokeAndWait keeps the worker, and so RUNNING, held until the imagery entry and the
            // preference are updated, so no other sync can start in between.
            SwingUtilities.invokeAndWait(() -> {
                CnefeImageryManager.syncImageryEntry(newUrl, previousUrl);
                Config.getPref().put(CnefeConfigAction.PREF_MVT_URL, newUrl);
                // An automatic sync announces only a changed URL; a manual sync always confirms.
                if (manual || !newUrl.equals(previousUrl)) {
                    CnefeImageryManager.notifyImageryUpdated(
                            "Camada <b>CNEFE 2022 / IBGE</b> atualizada nas imagens do JOSM.");
                }
            });
        } catch (Exception e) {
            if (manual) {
                // Exceptions raised inside invokeAndWait arrive wrapped, so the cause is reported;
                // when its message is null, as with a refused connection, toString gives at least
                // the exception's class name.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                notifyUser("Erro ao sincronizar o token MVT: "
                        + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
            }
        }
    }

    /**
     * Called from the worker thread; invokeLater shows the notification on the event dispatch
     * thread.
     */
    private static void notifyUser(String message) {
        SwingUtilities.invokeLater(() -> CnefeImageryManager.notifyImageryUpdated(message));
    }
}
