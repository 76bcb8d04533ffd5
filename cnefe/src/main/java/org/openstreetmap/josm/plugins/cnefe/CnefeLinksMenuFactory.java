/*
 * Builds the "Links e Ferramentas Web" Swing submenu from a fixed table of sections and links, and
 * opens the chosen link in the system browser. createLinksSubmenu walks buildSections, adding a
 * disabled header for each section and one item per link, with subitems placed directly under
 * their parent. When an item is clicked, resolveUrl turns a relative path into an absolute one
 * under BASE_URL. For map entries it also appends a "#map=zoom/lat/lon" fragment taken from the
 * current JOSM map view. openInBrowser then launches the URL off the event thread and shows a
 * notification if that fails.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.openstreetmap.josm.data.coor.EastNorth;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.projection.ProjectionRegistry;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.Notification;
import org.openstreetmap.josm.tools.ImageProvider;

public final class CnefeLinksMenuFactory {

    private static final String BASE_URL = "https://portal.example/";

    private CnefeLinksMenuFactory() {
        // utility class
    }

    private static final class LinkEntry {
        final String label;
        final String url;
        final boolean isMap;
        /**
         * Text appended after the map fragment, so the final URL reads "#map=17/lat/lon" followed
         * by this suffix; it is only used when isMap is true.
         */
        final String mapSuffix;
        final List<LinkEntry> subitems;

        LinkEntry(String label, String url, boolean isMap, LinkEntry... subitems) {
            // With no subitems passed, Java supplies an empty varargs array, so subitems becomes
            // an empty list rather than null.
            this(label, url, isMap, "", subitems);
        }

        LinkEntry(String label, String url, boolean isMap, String mapSuffix, LinkEntry... subitems) {
            this.label = label;
            this.url = url;
            this.isMap = isMap;
            this.mapSuffix = mapSuffix != null ? mapSuffix : "";
            // After this line subitems is never null, so createLinksSubmenu can loop over it
            // without a check; Arrays.asList gives a fixed-size list, and callers only iterate it.
            this.subitems = subitems != null ? Arrays.asList(subitems) : new ArrayList<>();
        }
    }

    private static final class SectionEntry {
        final String label;
        final List<LinkEntry> items;

        SectionEntry(String label, LinkEntry... items) {
            this.label = label;
            this.items = Arrays.asList(items);
        }
    }

    /**
     * Creates a fresh tree on every call, so each menu built by createLinksSubmenu gets its own
     * entries. Relative urls are resolved against BASE_URL only when an item is clicked, not here.
     */
    private static List<SectionEntry> buildSections() {
        return Arrays.asList(
            // 1. Portal
            new SectionEntry("Portal CNEFE",
                new LinkEntry("Homepage", BASE_URL, false),
                new LinkEntry("Painel do Usuário (Dividir para conquistar)", BASE_URL + "painel-usuario/", false)
            ),

            // 2. Ferramentas de Mapa
            new SectionEntry("Ferramentas de Mapa",
                new LinkEntry("Logradouros (Alta Prioridade)", "logradouros.php", true,
                    new LinkEntry("↳ Faces de Logradouros", "faces.php", true)
                ),
                new LinkEntry("Bairros (Alta Prioridade)", "bairros.php", true),
                new LinkEntry("CEPs", "ceps.php", true),
                new LinkEntry(
                    "Revisão Endereços - Nominatim QA - Nomes de Ruas Incompatíveis",
                    "https://nominatim.org/qa/",
                    true,
                    "&layer=addr_street_wrong_name"
                )
            ),

            // 3. Tabelas e Padrões
            new SectionEntry("Tabelas e Padronizações",
                new LinkEntry("Dicionário de normalizações", "dicionario.php", false),
                new LinkEntry("POIs", "pois.php", false),
                new LinkEntry("Entenda o Projeto", "entenda.php", false)
            ),

            // 4. Admin
            new SectionEntry("Gerenciamento",
                new LinkEntry("Estatísticas e Gerenciamento", "estatisticas_gerenciamento.php", false)
            ),

            // 5. Docs e Extras
            new SectionEntry("Documentação",
                new LinkEntry("Repositório (GitHub)", "https://code.example/mapper/cnefe2022-osm", false)
            ),
            
            new SectionEntry("Extras",
                new LinkEntry("Dicas Rápidas de JOSM", "https://dicas.example/josm/", false)
            )
        );
    }

    public static JMenu createLinksSubmenu() {
        JMenu menu = new JMenu("Links e Ferramentas Web");

        boolean firstSection = true;
        for (SectionEntry section : buildSections()) {
            // An empty section gets neither a header nor a separator.
            if (section.items.isEmpty()) continue;

            // Separators go only between rendered sections, never before the first or after the
            // last.
            if (!firstSection) {
                menu.addSeparator();
            }
            firstSection = false;

            // Locale.ROOT keeps upper-casing independent of the user's default locale, for example
            // Turkish rules for "i".
            JMenuItem header = new JMenuItem(section.label.toUpperCase(Locale.ROOT));
            header.setEnabled(false); // cabeçalho não clicável
            menu.add(header);

            for (LinkEntry item : section.items) {
                menu.add(createActionItem(item, false));
                // Subitems are added as ordinary items right after their parent rather than as a
                // nested menu; createActionItem indents them with two spaces to show the relation.
                for (LinkEntry subitem : item.subitems) {
                    menu.add(createActionItem(subitem, true));
                }
            }
        }

        return menu;
    }

    private static JMenuItem createActionItem(LinkEntry entry, boolean isSubitem) {
        String text = entry.label;
        // The startsWith check avoids doubling the indent for a label that already carries two
        // leading spaces.
        if (isSubitem && !text.startsWith("  ")) {
            text = "  " + text;
        }

        JMenuItem item = new JMenuItem(new AbstractAction(text) {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // The URL is resolved at click time, not when the menu is built, so the map
                // fragment reflects wherever the view is at that moment.
                openInBrowser(resolveUrl(entry));
            }
        });
        // The tooltip shows the url as stored, which for relative entries lacks the BASE_URL
        // prefix.
        item.setToolTipText(entry.isMap
            ? entry.url + " (envia zoom e coordenada atuais do JOSM)"
            : entry.url);
        return item;
    }

    /* ------------------------------------------------------------------ */

    private static LatLon getCenterLatLon(MapView mv) {
        // Returns null when there is no map view or it has no center; otherwise the projected
        // east/north center is converted to latitude/longitude through the currently active
        // projection.
        if (mv == null) return null;
        EastNorth c = mv.getCenter();
        if (c == null) return null;
        return ProjectionRegistry.getProjection().eastNorth2latlon(c);
    }

    /**
     * Constrói a URL com coordenada e zoom reais do JOSM, quando aplicável.
     */
    private static String resolveUrl(LinkEntry entry) {
        String baseUrl = entry.url;
        // Example: "faces.php" and "/faces.php" both become BASE_URL + "faces.php"; absolute urls
        // are left untouched.
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = BASE_URL
                + baseUrl.replaceFirst("^/+", "");
        }
        if (!entry.isMap) {
            return baseUrl;
        }

        // getMap() is null when no map frame is open, and then getCenterLatLon returns null and
        // the plain URL is returned without coordinates.
        MapView mv = MainApplication.getMap() != null
                ? MainApplication.getMap().mapView
                : null;
        LatLon center = getCenterLatLon(mv);
        // A missing or NaN coordinate falls back to the bare URL instead of producing a fragment
        // containing "NaN".
        if (center == null || Double.isNaN(center.lat()) || Double.isNaN(center.lon())) {
            return baseUrl;
        }

        int osmZoom = estimateOsmZoom(mv, center);
        // Locale.ROOT forces a dot as the decimal separator; with zoom 17, lat -23.55 and lon
        // -46.63333 the fragment is "#map=17/-23.55000/-46.63333", followed by mapSuffix.
        return baseUrl + String.format(Locale.ROOT,
                "#map=%d/%.5f/%.5f%s",
                osmZoom, center.lat(), center.lon(), entry.mapSuffix);
    }

    /**
     * Estima um zoom tipo OSM (2..20) a partir da escala JOSM.
     * Fórmula padrão Web Mercator para z=0 @tile 256px: 156543.03392 * cos(lat) / (2^z)
     */
    private static int estimateOsmZoom(MapView mv, LatLon center) {
        // Treats mv.getScale() as meters per pixel and solves mppAtZ0 / 2^z = scale for z. At the
        // equator mppAtZ0 is 156543.03392, and a scale of 1.1943 gives a ratio of about 131072 =
        // 2^17, so z = 17. At latitude 60, cos halves mppAtZ0, and the same scale yields 16. The
        // result is rounded and clamped to 2..20.
        try {
            double scale = mv.getScale();
            // A non-positive scale would make the logarithm undefined, so zoom 15 is used instead,
            // the same value returned on any exception.
            if (scale <= 0) return 15;
            double mppAtZ0 = 156543.03392 * Math.cos(Math.toRadians(center.lat()));
            double z = Math.log(mppAtZ0 / scale) / Math.log(2.0);
            return Math.max(2, Math.min(20, (int) Math.round(z)));
        } catch (Exception e) {
            return 15;
        }
    }

    /**
     * Runs on a separate named thread so a slow browser launch does not block the Swing event
     * thread.
     */
    private static void openInBrowser(String url) {
        new Thread(() -> {
            try {
                // Prefers java.awt.Desktop; where BROWSE is unsupported it falls back to starting
                // the xdg-open command.
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(url));
                } else {
                    new ProcessBuilder("xdg-open", url).start();
                }
            } catch (Exception ex) {
                // The failure notice is built on the event thread through invokeLater and shows
                // the URL for 6000 ms.
                SwingUtilities.invokeLater(() ->
                        new Notification("<b>CNEFE 2022</b><br>Não foi possível abrir o navegador automaticamente:<br>" + url)
                            .setIcon(ImageProvider.get("warning-small"))
                            .setDuration(6000)
                            .show());
            }
        }, "cnefe-open-url").start();
    }
}
