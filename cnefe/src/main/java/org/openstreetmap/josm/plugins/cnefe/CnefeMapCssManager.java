/*
 * Copies the bundled .mapcss files listed in an index resource into the user data directory and
 * registers each as a JOSM map paint style that starts inactive. installDefaultStyles reads the
 * index, writes each file under cnefe/mapcss, takes a title from the file and builds SourceEntry
 * objects. Registration is then deferred to the event thread through registerInJosm, which skips
 * styles already present. Each stage catches Throwable and only logs, so a failure here does not
 * propagate to the caller.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.openstreetmap.josm.data.preferences.sources.SourceEntry;
import org.openstreetmap.josm.data.preferences.sources.SourceType;
import org.openstreetmap.josm.gui.mappaint.MapPaintStyles;
import org.openstreetmap.josm.gui.mappaint.StyleSource;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.Logging;

public final class CnefeMapCssManager {

    private static final String RESOURCE_DIR = "/mapcss_files/";
    private static final String INDEX_RESOURCE = RESOURCE_DIR + "index.list";

    private CnefeMapCssManager() {
        // utility class
    }

    /** Extrai os estilos bundled e os adiciona ao JOSM de forma segura. */
    public static void installDefaultStyles() {
        try {
            List<String> fileNames = readBundledIndex();
            // An empty or missing index means nothing is copied and no directory is created.
            if (fileNames.isEmpty()) return;

            Path dir = Config.getDirs().getUserDataDirectory(true)
                    .toPath().resolve("cnefe").resolve("mapcss");
            Files.createDirectories(dir);

            ArrayList<SourceEntry> sources = new ArrayList<>();

            for (Object nameObj : fileNames) {
                String name = String.valueOf(nameObj);
                try (InputStream in = CnefeMapCssManager.class.getResourceAsStream(RESOURCE_DIR + name)) {
                    // Names listed in the index but absent from the jar are skipped without a
                    // message.
                    if (in == null) continue;
                    Path out = dir.resolve(name);
                    // REPLACE_EXISTING overwrites the copy on every call, so the bundled content
                    // replaces any edits made to the file in the user directory.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);

                    String absPath = out.toAbsolutePath().toString();
                    // The title is read from the copied file, so the copy must be written first.
                    String title = extractMapCssTitle(out, name);

                    SourceEntry se = new SourceEntry(SourceType.MAP_PAINT_STYLE, absPath, null, title, false);
                    se.title = title;
                    // Não ativar por padrão
                    se.active = false;

                    sources.add(se);
                }
            }

            if (sources.isEmpty()) return;

            // Aplicar no JOSM no EDT
            SwingUtilities.invokeLater(() -> registerInJosm(sources));
        } catch (Throwable t) {
            Logging.warn("CNEFE 2022: falha ao registrar estilos MapCSS embutidos: " + t.getMessage());
        }
    }

    /** Registra no JOSM sem apagar/duplicar ; e não ativa por padrão. */
    private static void registerInJosm(ArrayList<SourceEntry> sources) {
        try {
            List<StyleSource> current = MapPaintStyles.getStyles().getStyleSources();
            boolean added = false;

            for (SourceEntry se : sources) {
                boolean exists = false;
                for (StyleSource ss : current) {
                    if (ss == null || ss.url == null) continue;
                    // An existing style counts as a duplicate if its url matches exactly, or if it
                    // only ends with the same file name after a / or \ separator; so a different
                    // style that shares the file name also prevents this one from being added.
                    String baseName = new File(se.url).getName();
                    if (ss.url.equals(se.url)
                            || ss.url.endsWith("/" + baseName)
                            || ss.url.endsWith("\\" + baseName)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // addStyle retorna a StyleSource criada
                    StyleSource created = MapPaintStyles.addStyle((SourceEntry) se);
                    if (created != null) {
                        // inativo por padrão
                        created.active = false;
                    }
                    added = true;
                }
            }

            // Listeners are notified once, and only when at least one style was added.
            if (added) {
                MapPaintStyles.fireMapPaintStylesUpdated();
            }
        } catch (Throwable t) {
            Logging.warn("CNEFE 2022: falha ao adicionar SourceEntry no MapPaintStyles: " + t.getMessage());
        }
    }

    /**
     * Reads one name per line, trimmed, and drops blank lines and names not ending in .mapcss. A
     * missing index gives an empty list, and a read failure partway through keeps the names read
     * so far.
     */
    private static ArrayList<String> readBundledIndex() {
        ArrayList<String> out = new ArrayList<>();
        try (InputStream in = CnefeMapCssManager.class.getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) return out;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && line.endsWith(".mapcss")) out.add(line);
                }
            }
        } catch (Throwable ignore) {
            // vazio → sem estilos
        }
        return out;
    }

    private static String extractMapCssTitle(Path file, String fallback) {
        try {
            String content = Files.readString(file, StandardCharsets.UTF_8);
            // Takes the first quoted value after a whole-word title key, so title: "Ruas" gives
            // Ruas; \b keeps keys such as subtitle from matching.
            Matcher m = Pattern.compile("\\btitle\\s*:\\s*\"([^\"]+)\"").matcher(content);
            if (m.find()) {
                String t = m.group(1);
                if (t != null && !t.isBlank()) return t.trim();
            }
        } catch (Throwable ignore) {}
        // Fallback example: "ruas_sem-nome.mapcss" becomes "CNEFE - ruas sem nome".
        String clean = fallback.replaceFirst("\\.mapcss$", "").replace('_', ' ').replace('-', ' ');
        return "CNEFE - " + clean;
    }
}
