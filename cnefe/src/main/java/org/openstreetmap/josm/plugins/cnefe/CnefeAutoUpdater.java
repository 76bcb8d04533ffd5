/*
 * Downloads a newer plugin jar from a configurable URL and installs it into JOSM's plugin folder,
 * either at once or on the next start. checkForUpdatesAsync uses an atomic flag so that only one
 * check runs at a time, and it runs runUpdateCheck on a daemon thread. runUpdateCheck downloads
 * into a temp file, checks the ZIP signature, and compares SHA-256 digests with the installed and
 * pending jars before moving the file into place. applyPendingUpdateOnStartup finishes a deferred
 * install. Automatic checks stay silent except when a new jar is installed.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.Notification;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.ImageProvider;

public final class CnefeAutoUpdater {
    public static final String PREF_AUTO_UPDATE = "plugins.cnefe.auto.update";
    public static final String DEFAULT_DOWNLOAD_URL =
            "https://updates.example/cnefe-2022/dist/cnefe.jar";
    public static final String PREF_DOWNLOAD_URL = "plugins.cnefe.update.url";
    public static final String TARGET_JAR_NAME = "cnefe.jar";

    /**
     * True while a background check is running. It is shared by all callers and cleared only in
     * the worker's finally block.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private CnefeAutoUpdater() {
    }

    public static boolean isAutoUpdateEnabled() {
        // An absent preference counts as enabled, so automatic checks run unless the user turns
        // them off.
        return Config.getPref().getBoolean(PREF_AUTO_UPDATE, true);
    }

    /**
     * Finishes an install that runUpdateCheck staged as cnefe.jar.pending but could not move over
     * cnefe.jar. A pending file that fails the signature check is deleted rather than installed.
     * IO errors are swallowed, so startup carries on with the existing jar.
     */
    public static void applyPendingUpdateOnStartup() {
        Path dir = resolvePluginDirectory();
        if (dir == null || !Files.isDirectory(dir)) {
            return;
        }
        Path pending = dir.resolve(TARGET_JAR_NAME + ".pending");
        Path target = dir.resolve(TARGET_JAR_NAME);
        if (!Files.isRegularFile(pending)) {
            return;
        }
        try {
            if (isValidJarFile(pending)) {
                Files.move(pending, target, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(pending);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * When manual is true, the preference is ignored and every outcome is reported. When false,
     * the check runs only if enabled. compareAndSet turns the flag from false to true atomically,
     * so a second caller returns at once.
     */
    public static void checkForUpdatesAsync(boolean manual) {
        if (!manual && !isAutoUpdateEnabled()) {
            return;
        }
        if (!RUNNING.compareAndSet(false, true)) {
            if (manual) {
                notifyUser("Já existe uma verificação de atualização em andamento.");
            }
            return;
        }
        Thread t = new Thread(() -> {
            try {
                runUpdateCheck(manual);
            } finally {
                // Resetting the flag here also covers unchecked exceptions; otherwise every later
                // check would be refused. The daemon thread does not keep the JVM alive at exit.
                RUNNING.set(false);
            }
        }, "cnefe-auto-updater");
        t.setDaemon(true);
        t.start();
    }

    private static void runUpdateCheck(boolean manual) {
        Path dir = resolvePluginDirectory();
        if (dir == null) {
            if (manual) {
                notifyUser("Não foi possível localizar a pasta de plugins do JOSM.");
            }
            return;
        }
        try {
            // This does nothing if the folder already exists. Any failure here is reported as
            // missing write permission.
            Files.createDirectories(dir);
        } catch (IOException e) {
            if (manual) {
                notifyUser("Sem permissão para escrever na pasta de plugins: " + dir);
            }
            return;
        }

        Path targetJar = dir.resolve(TARGET_JAR_NAME);
        Path pendingJar = dir.resolve(TARGET_JAR_NAME + ".pending");
        Path tmp = null;

        try {
            // The temp file lives in the system temp directory. The finally block deletes it
            // unless it was moved to the pending path first.
            tmp = Files.createTempFile("cnefe-update-", ".jar");
            // The URL preference is read on every check, so a changed URL takes effect on the next
            // check without a restart.
            if (!downloadJarWithFallback(Config.getPref().get(PREF_DOWNLOAD_URL, DEFAULT_DOWNLOAD_URL), tmp) || !isValidJarFile(tmp)) {
                if (manual) {
                    notifyUser("Não foi possível baixar um arquivo .jar válido do servidor.");
                }
                return;
            }

            byte[] remoteHash = sha256(tmp);
            byte[] currentHash = Files.isRegularFile(targetJar) ? sha256(targetJar) : null;
            byte[] pendingHash = Files.isRegularFile(pendingJar) ? sha256(pendingJar) : null;

            // The server jar matches the installed one. A stale pending file is removed so that
            // startup does not swap a different jar over it.
            if (currentHash != null && Arrays.equals(remoteHash, currentHash)) {
                Files.deleteIfExists(pendingJar);
                if (manual) {
                    notifyUser("O plugin CNEFE 2022 já está na versão mais recente.");
                }
                return;
            }

            // The same bytes are already staged, so there is nothing new to move.
            if (pendingHash != null && Arrays.equals(remoteHash, pendingHash)) {
                if (manual) {
                    notifyUser("Atualização já baixada. Reinicie o JOSM para aplicar.");
                }
                return;
            }

            // The jar is staged as pending first. If the direct replace below fails, the pending
            // file stays behind for applyPendingUpdateOnStartup to install on the next start.
            Files.move(tmp, pendingJar, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(pendingJar, targetJar, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                // O arquivo pendente fica para ser aplicado na próxima inicialização.
            }
            notifyUser("Nova versão do CNEFE 2022 baixada! <b>Reinicie o JOSM</b> para ativar.");
        } catch (Exception e) {
            if (manual) {
                notifyUser("Erro ao verificar atualização: " + e.getMessage());
            }
        } finally {
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Tenta a URL informada e, se falhar, a mesma URL com o sufixo /download. */
    private static boolean downloadJarWithFallback(String url, Path destination) {
        if (tryDownload(url, destination)) {
            return true;
        }
        // One trailing slash is dropped before appending. For example, ".../x.jar/" and
        // ".../x.jar" both become ".../x.jar/download". The second attempt writes to the same
        // destination and overwrites what the first left there.
        String fallback = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        fallback = fallback + "/download";
        return tryDownload(fallback, destination);
    }

    private static boolean tryDownload(String url, Path destination) {
        try {
            // A new client is built for each attempt. It follows normal redirects, allows 15
            // seconds to connect and 45 seconds for the whole request.
            HttpClient client = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(15))
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(45))
                    .GET()
                    .build();
            HttpResponse<Path> response = client.send(request,
                    HttpResponse.BodyHandlers.ofFile(destination));
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                return false;
            }
            // Bodies under 1024 bytes are rejected as too small to be the jar, which catches empty
            // or short error responses.
            if (!Files.isRegularFile(destination) || Files.size(destination) < 1024) {
                return false;
            }
            // Rejeita páginas HTML servidas no lugar do jar
            byte[] sniff = new byte[Math.min(256, (int) Files.size(destination))];
            try (InputStream in = Files.newInputStream(destination)) {
                int n = in.read(sniff);
                if (n <= 0) {
                    return true;
                }
                String head = new String(sniff, 0, n, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                if (head.contains("<!doctype html") || head.contains("<html")) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Accepts a file only if it starts with 'P', 'K', 3, 4, the ZIP local-file-header signature
     * that jars begin with. Files shorter than four bytes, short reads and IO errors all count as
     * invalid.
     */
    private static boolean isValidJarFile(Path file) {
        try {
            if (!Files.isRegularFile(file) || Files.size(file) < 4) {
                return false;
            }
            byte[] sig = new byte[4];
            try (InputStream in = Files.newInputStream(file)) {
                if (in.read(sig) != 4) {
                    return false;
                }
            }
            return sig[0] == 'P' && sig[1] == 'K' && sig[2] == 3 && sig[3] == 4;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Streams the file in 8 KB chunks, so the jar is never held in memory whole. The 32-byte
     * digest is compared with Arrays.equals.
     */
    private static byte[] sha256(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[8192];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        return md.digest();
    }

    /**
     * Prefers the folder holding the running jar if that folder is named "plugins" (any case).
     * Next come the XDG path, then ~/.josm/plugins, if either exists. Otherwise it returns the XDG
     * path even though it is missing. For example, with XDG_DATA_HOME unset and home /home/u, the
     * fallback is /home/u/.local/share/JOSM/plugins. It returns null only when user.home is unset
     * or blank.
     */
    public static Path resolvePluginDirectory() {
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) {
            return null;
        }
        Path homePath = Paths.get(home);

        String xdgDataHome = System.getenv("XDG_DATA_HOME");
        Path primary = (xdgDataHome != null && !xdgDataHome.isBlank())
                ? Paths.get(xdgDataHome).resolve("JOSM").resolve("plugins")
                : homePath.resolve(".local").resolve("share").resolve("JOSM").resolve("plugins");
        Path legacy = homePath.resolve(".josm").resolve("plugins");

        try {
            Path location = Paths.get(CnefeAutoUpdater.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            // When classes are loaded from a directory rather than a jar, the location is not a
            // regular file, so the default paths are used.
            if (Files.isRegularFile(location) && location.getParent() != null) {
                Path parent = location.getParent();
                if (parent.getFileName() != null && "plugins".equalsIgnoreCase(parent.getFileName().toString())) {
                    return parent;
                }
            }
        } catch (Exception ignored) {
            // Usa caminhos padrão abaixo.
        }

        if (Files.isDirectory(primary)) {
            return primary;
        }
        if (Files.isDirectory(legacy)) {
            return legacy;
        }
        return primary;
    }

    private static void notifyUser(String message) {
        // Callers run on the updater thread, so the notification is built on the Swing event
        // thread. It is skipped while there is no main frame, stays up for 6000 ms, and falls back
        // to no icon if the lookup fails.
        SwingUtilities.invokeLater(() -> {
            if (MainApplication.getMainFrame() == null) {
                return;
            }
            Notification notification = new Notification("<b>CNEFE 2022</b><br>" + message)
                    .setDuration(6000);
            try {
                ImageIcon icon = ImageProvider.get("info.small");
                if (icon != null) {
                    notification.setIcon(icon);
                }
            } catch (Throwable ignored) {
                // Notificação sem ícone customizado.
            }
            notification.show();
        });
    }
}
