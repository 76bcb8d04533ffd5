/*
 * Checks what loading the plug-in sets up in JOSM: its menu and toolbar entries, the bundled map
 * styles, the validator tests for duplicates and similar place names, and the live monitor of
 * place names. All tests share the JOSM instance that CnefeFixture starts once. Each test adds its
 * own data layer and places its nodes at its own offsets from the fixture's centre, so data from
 * different tests stays apart.
 */
package org.openstreetmap.josm.plugins.cnefe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.LAT;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.LON;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.node;
import static org.openstreetmap.josm.plugins.cnefe.CnefeFixture.uploaded;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openstreetmap.josm.data.UndoRedoHandler;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Node;
import org.openstreetmap.josm.data.validation.OsmValidator;
import org.openstreetmap.josm.data.validation.TestError;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.mappaint.StyleSource;
import org.openstreetmap.josm.gui.progress.NullProgressMonitor;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;
import org.openstreetmap.josm.spi.preferences.Config;

/** What the plug-in sets up when JOSM loads it, and its validator tests and live place monitor. */
class CnefePluginTest {

    @BeforeAll
    static void start() throws Exception {
        CnefeFixture.start();
    }

    @Test
    void menuGoesBeforeTheLastMenuAndTheButtonsAfterRedoKeepingJosmsToolbar() throws Exception {
        JMenuBar bar = MainApplication.getMainFrame().getJMenuBar();
        // The plug-in's menu sits second to last, just before JOSM's last menu.
        JMenu cnefe = bar.getMenu(bar.getMenuCount() - 2);
        assertEquals("CNEFE 2022", cnefe.getText());

        List<String> toolbar = Config.getPref().getList("toolbar");
        for (String josm : new String[] {"open", "save", "download", "upload", "undo", "redo"}) {
            assertTrue(toolbar.contains(josm), josm + " in " + toolbar);
        }
        // The plug-in's buttons follow redo, fenced by two separators and in this exact order,
        // while JOSM's own entries stay in the list.
        int redo = toolbar.indexOf("redo");
        assertEquals(List.of("|", "cnefe-split", "cnefe-merge", "name_sign", "ceps", "highlight_selection",
                "background_copy", "cnefe-overpass-download", "|"), toolbar.subList(redo + 1, redo + 10));

        // The merge button is found by its action and its own background colour; the loop waits
        // because the toolbar may still be building.
        JosmTestSupport.waitFor(() -> JosmTestSupport.components(MainApplication.getToolbar().control, AbstractButton.class)
                .stream().anyMatch(b -> b.getAction() == CnefeMergeAction.getInstance()
                        && new Color(242, 236, 200).equals(b.getBackground())), 10);
    }

    @Test
    void bundledStylesAreCopiedAndRegisteredInactive() throws Exception {
        // Waits because the style is registered some time after start-up.
        JosmTestSupport.waitFor(() -> CnefeFixture.style(CnefeFixture.HIGHLIGHT_STYLE) != null, 20);
        StyleSource style = CnefeFixture.style(CnefeFixture.HIGHLIGHT_STYLE);
        assertTrue(new File(style.url).isFile());
        // The copy lives under JOSM's home in cnefe/mapcss, and it parses without errors.
        assertTrue(style.url.startsWith(new File(JosmTestSupport.home().toFile(), "cnefe/mapcss").getPath()), style.url);
        assertTrue(style.getErrors().isEmpty(), style.getErrors().toString());
    }

    /**
     * Runs one validator test by hand over every primitive of the data set, without JOSM's
     * validator dialog, and returns a copy of its errors.
     */
    private static List<TestError> validate(org.openstreetmap.josm.data.validation.Test test, DataSet ds) {
        test.startTest(NullProgressMonitor.INSTANCE);
        test.visit(ds.allPrimitives());
        test.endTest();
        return new ArrayList<>(test.getErrors());
    }

    @Test
    void validatorReportsIbgeNameAndTagDuplicatesAndItsFixMerges() throws Exception {
        CnefeValidatorTest test = OsmValidator.getTest(CnefeValidatorTest.class);
        assertNotNull(test, "registered with JOSM's validator");
        DataSet ds = CnefeFixture.newLayer("validator");
        // far1 and far2 lie a degree apart, but their code lists share 102 (the range 100-102 and
        // the list 102;200), which gives error 101.
        Node far1 = node(ds, LAT, LON, "IBGE:COD_UNICO_ENDERECO", "100-102");
        Node far2 = node(ds, LAT + 1, LON, "IBGE:COD_UNICO_ENDERECO", "102;200");
        // About 11 m apart (0.0001° of latitude), with similar names, these two give error 102;
        // the node with the lower id, 200, is the one kept.
        Node bakery = uploaded(ds, 300, LAT + 0.5, LON, "name", "Padaria São João", "IBGE:COD_UNICO_ENDERECO", "7");
        Node bakery2 = uploaded(ds, 200, LAT + 0.5001, LON, "name", "Padarias Ltda", "craft", "baker", "phone", "123");
        // The same shop tag on two close nodes gives error 103.
        Node shop = node(ds, LAT - 0.5, LON, "shop", "florist", "IBGE:COD_UNICO_ENDERECO", "8");
        Node shop2 = node(ds, LAT - 0.5001, LON, "shop", "florist");
        // different house numbers are never the same address
        node(ds, LAT - 1.5, LON, "shop", "bakery", "addr:housenumber", "12");
        node(ds, LAT - 1.5001, LON, "shop", "bakery", "addr:housenumber", "14", "IBGE:COD_UNICO_ENDERECO", "9");

        // The IBGE duplicate check depends on this preference and is off by default; the finally
        // block switches it off again.
        Config.getPref().putBoolean(CnefeConfigAction.PREF_CHECK_DUPLICATE_IBGE, true);
        try {
            List<TestError> errors = validate(test, ds);
            // Exactly three codes: the bakeries with house numbers 12 and 14 add no error.
            assertEquals(List.of(101, 102, 103), errors.stream().map(TestError::getCode).sorted().collect(Collectors.toList()));
            TestError ibge = errors.stream().filter(e -> e.getCode() == 101).findFirst().get();
            assertTrue(ibge.getPrimitives().contains(far1) && ibge.getPrimitives().contains(far2));
            assertTrue(errors.stream().anyMatch(e -> e.getCode() == 103 && e.getPrimitives().contains(shop2)
                    && e.getPrimitives().contains(shop)));

            TestError names = errors.stream().filter(e -> e.getCode() == 102).findFirst().get();
            // the fix keeps the lower id and absorbs the other
            UndoRedoHandler.getInstance().add(names.getFix());
            assertTrue(bakery.isDeleted());
            assertEquals("123", bakery2.get("phone"));
            assertEquals("7", bakery2.get("IBGE:COD_UNICO_ENDERECO"));
        } finally {
            Config.getPref().putBoolean(CnefeConfigAction.PREF_CHECK_DUPLICATE_IBGE, false);
        }
        // without the IBGE check, codes far apart are no longer reported
        assertFalse(validate(test, ds).stream().anyMatch(e -> e.getCode() == 101));
    }

    @Test
    void placeValidatorReportsSimilarPlaceNamesAcrossLayersOnce() throws Exception {
        // existing sits in another layer and added differs from it only by an accent, 0.01° away.
        // Vila Nova has another name, and the second "Jardim das Acacias" lies a degree further
        // away, so a single error (7300) holds the pair.
        CnefePlaceValidatorTest test = OsmValidator.getTest(CnefePlaceValidatorTest.class);
        DataSet other = CnefeFixture.newLayer("places elsewhere");
        Node existing = node(other, LAT + 2, LON, "place", "suburb", "name", "Jardim das Acácias");
        DataSet ds = CnefeFixture.newLayer("places");
        Node added = node(ds, LAT + 2.01, LON, "place", "neighbourhood", "name", "Jardim das Acacias");
        node(ds, LAT + 2.02, LON, "place", "neighbourhood", "name", "Vila Nova");
        node(ds, LAT + 3, LON, "place", "suburb", "name", "Jardim das Acacias");

        List<TestError> errors = validate(test, ds);
        assertEquals(1, errors.size(), errors.toString());
        assertEquals(7300, errors.get(0).getCode());
        assertTrue(errors.get(0).getPrimitives().containsAll(List.of(existing, added)));
    }

    @Test
    void livePlaceMonitorWarnsAboutANewPlaceNamedLikeANearbyOne() throws Exception {
        DataSet ds = CnefeFixture.newLayer("live");
        // The nodes are added on the event dispatch thread, as during editing, and the monitor's
        // warning has to show the heading and the duplicated name.
        JosmTestSupport.runOnEdt(() -> {
            node(ds, LAT - 2, LON, "place", "suburb", "name", "Morada do Sol");
            node(ds, LAT - 2.001, LON, "place", "neighbourhood", "name", "Morada do Sol");
        });
        JosmTestSupport.waitForText("Nomes de lugares duplicados");
        JosmTestSupport.waitForText("Morada do Sol");
    }
}
