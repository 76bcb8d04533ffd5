/*
 * Drives the plug-in's editing tools, dialogs and menus as a mapper does. Actions are started
 * later on the event dispatch thread, so the test can answer their dialogs by button text; edits
 * are checked as one undo step that undo fully reverses. Each test builds its own data layer near
 * the fixture's centre. Tests that switch a preference on put it back in finally blocks.
 */
package org.openstreetmap.josm.plugins.cnefe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.LAT;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.LON;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.later;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.node;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.select;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.way;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Filter;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.osm.Relation;
import org.openstreetmap.josm.data.osm.RelationMember;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.data.projection.ProjectionRegistry;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.datatransfer.ClipboardUtils;
import org.openstreetmap.josm.gui.dialogs.FilterTableModel;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;
import org.openstreetmap.josm.spi.preferences.Config;

/** The plug-in's editing tools, dialogs and menus, used as a mapper uses them. */
class CnefeToolsTest {
    private static final String IBGE = "IBGE:COD_UNICO_ENDERECO";

    @BeforeAll
    static void start() throws Exception {
        CnefeFixture.start();
    }

    /**
     * Each tool's edit should add exactly one command, so steps + 1 shows a single undo step.
     */
    private static int undoSteps() {
        return UndoRedoHandler.getInstance().getUndoCommands().size();
    }

    private static void undo() throws Exception {
        JosmTestSupport.runOnEdt(() -> UndoRedoHandler.getInstance().undo());
    }

    @Test
    void splitKeepsTheSharedCodesOnTheChosenObjectInOneUndoStep() throws Exception {
        DataSet ds = CnefeFixture.newLayer("split");
        Node a = node(ds, LAT, LON, IBGE, "7");
        Node b = node(ds, LAT, LON + 0.0001, IBGE, "5-9");
        select(ds, a, b);
        // Disabled while the IBGE duplicate check is off; once the preference is set,
        // refreshEnabledState makes the action read it again.
        assertFalse(CnefeSplitAction.getInstance().isEnabled(), "off by default");
        Config.getPref().putBoolean(CnefeConfigAction.PREF_CHECK_DUPLICATE_IBGE, true);
        try {
            JosmTestSupport.runOnEdt(() -> CnefeSplitAction.getInstance().refreshEnabledState());
            assertTrue(CnefeSplitAction.getInstance().isEnabled());
            int steps = undoSteps();
            var dialog = JosmTestSupport.answer("Aplicar Alterações");
            later(CnefeSplitAction.getInstance());
            // The confirmation text, read through the returned value, names the shared code [7].
            assertTrue(dialog.get().contains("[7]"));
            JosmTestSupport.waitFor(() -> undoSteps() == steps + 1, 10);
            assertEquals("7", a.get(IBGE));
            // Node b's range 5-9 stands for 5, 6, 7, 8 and 9; the shared 7 stays only on a, so b
            // keeps 5;6;8;9.
            assertEquals("5;6;8;9", b.get(IBGE));
            undo();
            assertEquals("7", a.get(IBGE));
            assertEquals("5-9", b.get(IBGE));

            // each object keeps the code key it has, the short one or the long one
            Node c = node(ds, LAT, LON + 0.0002, IBGE, "20");
            // This node uses the long key: 20 is dropped from its range 18-22, it keeps the long
            // key and gets no short one.
            Node d = node(ds, LAT, LON + 0.0003, "IBGE:CODIGO_UNICO_ENDERECO", "18-22");
            select(ds, c, d);
            JosmTestSupport.answer("Aplicar Alterações");
            later(CnefeSplitAction.getInstance());
            // Again steps + 1, because the first split was undone.
            JosmTestSupport.waitFor(() -> undoSteps() == steps + 1, 10);
            assertEquals("20", c.get(IBGE));
            assertEquals("18;19;21;22", d.get("IBGE:CODIGO_UNICO_ENDERECO"));
            assertNull(d.get(IBGE));
        } finally {
            Config.getPref().putBoolean(CnefeConfigAction.PREF_CHECK_DUPLICATE_IBGE, false);
        }
    }

    @Test
    void mergeKeepsTheOlderObjectCopiesTagsAndRefusesMixedTypes() throws Exception {
        DataSet ds = CnefeFixture.newLayer("merge");
        Node older = CnefeFixture.uploaded(ds, 100, LAT, LON, "name", "Padaria A", "shop", "bakery");
        Node newer = CnefeFixture.uploaded(ds, 250, LAT, LON + 0.0001, "name", "Padaria B", "phone", "123");
        // The newer node is selected first, yet the one with the lower id (100) is still the one
        // kept.
        select(ds, newer, older);
        int steps = undoSteps();
        var conflicts = JosmTestSupport.answer("OK");
        later(CnefeMergeAction.getInstance());
        // The two names differ, so a conflict dialog appears; the survivor keeps its own name and
        // takes the phone it lacked.
        assertTrue(conflicts.get().contains("Conflito de tags entre Antigo (#100) e Novo (#250)"));
        JosmTestSupport.waitFor(() -> undoSteps() == steps + 1, 10);
        assertEquals("Padaria A", older.get("name"));
        assertEquals("123", older.get("phone"));
        assertTrue(newer.isDeleted());
        undo();
        assertFalse(newer.isDeleted());
        assertNull(older.get("phone"));

        // the ways and relations that held the removed node hold the survivor instead
        Node corner = node(ds, LAT + 0.001, LON);
        Way fence = way(ds, corner, newer, "barrier", "fence");
        Relation site = new Relation();
        site.addMember(new RelationMember("entrance", newer));
        ds.addPrimitive(site);
        select(ds, newer, older);
        JosmTestSupport.answer("OK");
        later(CnefeMergeAction.getInstance());
        JosmTestSupport.waitFor(() -> newer.isDeleted(), 10);
        assertEquals(List.of(corner, older), fence.getNodes());
        assertEquals(older, site.getMember(0).getMember());

        // A node together with a way: mixed types disable the action, and running it anyway shows
        // a refusal and deletes nothing.
        Way street = way(ds, node(ds, LAT, LON), node(ds, LAT, LON + 0.001), "highway", "residential");
        select(ds, older, street);
        assertFalse(CnefeMergeAction.getInstance().isEnabled());
        var refusal = JosmTestSupport.answer("OK");
        later(CnefeMergeAction.getInstance());
        assertTrue(refusal.get().contains("mesmo tipo"));
        assertFalse(older.isDeleted() || street.isDeleted());
    }

    @Test
    void nameOrganizerChecksTheScopeAndAplicarWritesTheNames() throws Exception {
        DataSet ds = CnefeFixture.newLayer("names");
        Way street = way(ds, node(ds, LAT, LON), node(ds, LAT, LON + 0.001),
                "highway", "residential", "name", "Rua A;Rua B", "alt_name", "Rua C");
        Node place = node(ds, LAT, LON, "place", "suburb", "name", "Rua A;Rua B");
        select(ds, street, place);
        // A highway and a place do not share a group, so the organizer refuses the pair.
        var refusal = JosmTestSupport.answer("OK");
        later(CnefeNameOrganizerAction.getInstance());
        assertTrue(refusal.get().contains("mesmo grupo"), refusal.get());

        select(ds, street);
        int steps = undoSteps();
        JosmTestSupport.answer("Aplicar");
        later(CnefeNameOrganizerAction.getInstance());
        JosmTestSupport.waitFor(() -> undoSteps() == steps + 1, 20);
        // The first of the two names stays as the name.
        assertEquals("Rua A", street.get("name"));
        // the extra names of a multi-valued name join alt_name, which keeps its own value
        assertEquals("Rua B;Rua C", street.get("alt_name"));
    }

    @Test
    void postalCodeOrganizerFormatsTheCepsOfTheSelectedHighways() throws Exception {
        DataSet ds = CnefeFixture.newLayer("ceps");
        Way street = way(ds, node(ds, LAT, LON), node(ds, LAT, LON + 0.001), "highway", "residential",
                "postal_code", "96.501466");
        Node other = node(ds, LAT, LON, "postal_code", "96501466");
        select(ds, street, other);
        int steps = undoSteps();
        JosmTestSupport.answer("Aplicar nas vias selecionadas");
        later(CnefePostalCodeOrganizerAction.getInstance());
        JosmTestSupport.waitFor(() -> undoSteps() == steps + 1, 20);
        assertEquals("96501-466", street.get("postal_code"));
        assertEquals("CNEFE 2022 / IBGE", street.get("source:postal_code"));
        assertEquals("96501466", other.get("postal_code"));
        // Closes the result dialog that follows the edit.
        JosmTestSupport.answer("Fechar").get();
    }

    @Test
    void highlightStyleIsOnWhileSomethingIsSelectedAndOffWithout() throws Exception {
        // The highlight toggle is on by default; the style is active only while something is
        // selected.
        assertTrue(CnefeSelectionHighlightToggleAction.getInstance().isSelected());
        JosmTestSupport.waitFor(() -> CnefeFixture.style(CnefeFixture.HIGHLIGHT_STYLE) != null, 20);
        DataSet ds = CnefeFixture.newLayer("highlight");
        Node n = node(ds, LAT, LON, "amenity", "school");
        select(ds, n);
        JosmTestSupport.waitFor(() -> CnefeFixture.style(CnefeFixture.HIGHLIGHT_STYLE).active, 10);
        // Selecting nothing clears the selection.
        select(ds);
        JosmTestSupport.waitFor(() -> !CnefeFixture.style(CnefeFixture.HIGHLIGHT_STYLE).active, 10);
    }

    @Test
    void copyNameCopiesTheNearestNamedHighwayOfAnotherVisibleLayer() throws Exception {
        double lat = LAT + 0.05;
        DataSet background = CnefeFixture.newLayer("fundo");
        // The name carries leading and trailing spaces, which the copy trims.
        way(background, node(background, lat, LON - 0.001), node(background, lat, LON + 0.001),
                "highway", "residential", "name", " Rua das Flores ");
        CnefeFixture.newLayer("edição");
        JosmTestSupport.centre(lat, LON);
        MapView mapView = MainApplication.getMap().mapView;
        // Emptying the clipboard first means the assertion cannot pass on an earlier copy.
        ClipboardUtils.copyString("");
        CnefeCopyNameFromBackgroundAction copy = CnefeCopyNameFromBackgroundAction.getInstance();
        // The same action is invoked again in the finally block, which the test uses to end this
        // mode.
        JosmTestSupport.runOnEdt(() -> copy.actionPerformed(null));
        try {
            JosmTestSupport.runOnEdt(() -> {
                Point p = mapView.getPoint(new LatLon(lat, LON));
                // The click lands 5 pixels below the way, not on it, so the nearest named highway
                // of the other layer has to be found.
                mapView.dispatchEvent(new MouseEvent(mapView, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, p.x, p.y + 5, 1, false, MouseEvent.BUTTON1));
            });
            assertEquals("Rua das Flores", ClipboardUtils.getClipboardStringContent());
        } finally {
            JosmTestSupport.runOnEdt(() -> copy.actionPerformed(null));
        }
    }

    /**
     * Finds a direct item of a CNEFE submenu by its exact text, and throws an AssertionError
     * naming the item when none matches.
     */
    private static JMenuItem submenuItem(String submenu, String item) {
        for (Component c : ((javax.swing.JMenu) JosmTestSupport.menuItem("CNEFE 2022", submenu)).getMenuComponents()) {
            if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
                return (JMenuItem) c;
            }
        }
        throw new AssertionError(item);
    }

    @Test
    void showOnlyFiltersAreInstalledOnceAndOneIsOnAtATime() throws Exception {
        FilterTableModel model = MainApplication.getMap().filterDialog.getFilterModel();
        Predicate<Filter> roads = f -> "type:way highway=*".equals(f.text);
        Predicate<Filter> places = f -> "type:node place=*".equals(f.text);
        // Filters are installed in the background; calling the installer again must add no row,
        // leaving six.
        JosmTestSupport.waitFor(() -> model.getFilters().stream().anyMatch(roads), 10);
        int rows = model.getRowCount();
        JosmTestSupport.runOnEdt(CnefeFilterManager::ensurePresetFiltersInstalled);
        assertEquals(rows, model.getRowCount());
        assertEquals(6, rows);

        // A show-only item enables its filter as hiding and inverted, so only matching objects
        // stay visible, and it leaves every other filter disabled.
        JosmTestSupport.runOnEdt(submenuItem("Filtro Mostrar Apenas", "Estradas")::doClick);
        List<Filter> filters = model.getFilters();
        assertTrue(filters.stream().filter(roads).allMatch(f -> f.enable && f.hiding && f.inverted));
        assertEquals(1, filters.stream().filter(f -> f.enable).count());
        JosmTestSupport.runOnEdt(submenuItem("Filtro Mostrar Apenas", "Lugares")::doClick);
        assertTrue(model.getFilters().stream().filter(places).allMatch(f -> f.enable));
        assertEquals(1, model.getFilters().stream().filter(f -> f.enable).count());
        JosmTestSupport.runOnEdt(submenuItem("Filtro Mostrar Apenas",
                "Desativar todos os filtros (mostrar todos os dados)")::doClick);
        assertEquals(0, model.getFilters().stream().filter(f -> f.enable).count());
    }

    @Test
    void mapLinksOpenTheToolAtTheViewsCentreAndZoom() throws Exception {
        // The test environment's browser writes the URL it is asked to open into this file;
        // deleting it first makes the wait below see only this click.
        Path log = Path.of(System.getenv("CNEFE_TEST_BROWSER_LOG"));
        Files.deleteIfExists(log);
        JosmTestSupport.centre(LAT, LON);
        // The expected centre is taken from the map view's projected centre.
        LatLon centre = ProjectionRegistry.getProjection().eastNorth2latlon(MainApplication.getMap().mapView.getCenter());
        JosmTestSupport.runOnEdt(submenuItem("Links e Ferramentas Web", "Logradouros (Alta Prioridade)")::doClick);
        JosmTestSupport.waitFor(() -> Files.exists(log), 20);
        String url = Files.readString(log).trim();
        assertTrue(url.matches("https://portal\\.example/logradouros\\.php#map=\\d+/.*"), url);
        // Coordinates are formatted to five decimals with Locale.ROOT, so the decimal separator is
        // always a dot.
        assertTrue(url.endsWith(String.format(Locale.ROOT, "/%.5f/%.5f", centre.lat(), centre.lon())), url);
    }

    /**
     * The MVT URL field is the showing text field with 38 columns, polled for because the dialog
     * opens later; if several match, the last one found is used.
     */
    private static JTextField mvtUrlField() throws InterruptedException {
        JTextField[] field = new JTextField[1];
        JosmTestSupport.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                for (JTextField f : JosmTestSupport.components(w, JTextField.class)) {
                    if (f.isShowing() && f.getColumns() == 38) {
                        field[0] = f;
                    }
                }
            }
            return field[0] != null;
        }, 30);
        return field[0];
    }

    @Test
    void configDialogSavesValuesRefusesAnInvalidMvtUrlAndAddsAndRemovesTheImagery() throws Exception {
        String expected = "https://tiles.example/{zoom}/{x}/{y}.pbf";
        try {
            later(CnefeConfigAction.getInstance());
            JTextField url = mvtUrlField();
            JCheckBox live = JosmTestSupport.components(url.getRootPane(), JCheckBox.class).stream()
                    .filter(c -> c.getText().startsWith("Ativar notificações em tempo real")).findFirst().get();
            JosmTestSupport.runOnEdt(() -> {
                // The ftp scheme is invalid, so OK brings an error and the MVT preference stays
                // empty.
                url.setText("ftp://tiles.example/{z}/{x}/{y}.pbf");
                live.setSelected(false);
            });
            JosmTestSupport.answer("OK").get();
            JosmTestSupport.waitForText("Informe uma URL MVT válida");
            JosmTestSupport.answer("OK").get();
            assertEquals("", Config.getPref().get(CnefeConfigAction.PREF_MVT_URL, ""));

            JTextField again = mvtUrlField();
            // The mvt[25]: prefix and the {z} placeholder have to come out as the plain URL with
            // {zoom} in expected.
            JosmTestSupport.runOnEdt(() -> again.setText("mvt[25]:https://tiles.example/{z}/{x}/{y}.pbf"));
            JosmTestSupport.answer("OK").get();
            JosmTestSupport.waitFor(() -> expected.equals(Config.getPref().get(CnefeConfigAction.PREF_MVT_URL)), 10);
            assertEquals(expected, CnefeFixture.cnefeImagery().getUrl());
            // The live notifications box, unticked before the refused OK, is saved with the
            // accepted one.
            assertFalse(Config.getPref().getBoolean(CnefeConfigAction.PREF_PLACE_LIVE, true));

            later(CnefeConfigAction.getInstance());
            mvtUrlField();
            // Clearing the URL and confirming removes both the preference value and the imagery
            // entry.
            JosmTestSupport.answer("Limpar / Remover").get();
            JosmTestSupport.answer("OK").get();
            JosmTestSupport.waitFor(() -> "".equals(Config.getPref().get(CnefeConfigAction.PREF_MVT_URL)), 10);
            assertNull(CnefeFixture.cnefeImagery());
        } finally {
            // Puts back the live notification setting that the dialog switched off.
            Config.getPref().putBoolean(CnefeConfigAction.PREF_PLACE_LIVE, true);
        }
    }
}
