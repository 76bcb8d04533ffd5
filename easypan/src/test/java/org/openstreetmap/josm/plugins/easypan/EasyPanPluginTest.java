/*
 * Drives the easypan plugin inside a started JOSM. One test opens the settings tab from the More
 * tools menu and round-trips values through its spinners. The other presses and releases Space
 * with a java.awt.Robot over a map view. It checks that the centre moves, that a focus loss during
 * the throw leaves the next press working, and that a pointer back in the dead zone at release
 * throws nothing. The tests change shared preferences, the open map and focus, so the settings
 * test restores default preferences when done.
 */
package org.openstreetmap.josm.plugins.easypan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openstreetmap.josm.data.coor.EastNorth;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.gui.IconToggleButton;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MapView;
import org.openstreetmap.josm.gui.preferences.PreferenceTabbedPane;
import org.openstreetmap.josm.plugins.testing.JosmTestSupport;

class EasyPanPluginTest {
    private static Robot robot;

    @BeforeAll
    static void startJosm() throws Exception {
        // Starts JOSM with the plugin named "easypan" loaded and checks that the returned instance
        // is the plugin class.
        assertInstanceOf(EasyPanPlugin.class, JosmTestSupport.start("easypan"));
        robot = new Robot();
        // A 20 ms pause after every synthetic event gives the event thread time to handle each
        // one.
        robot.setAutoDelay(20);
    }

    @Test
    void settingsItemOpensTheEasyPanTabWhichReadsAndWritesThePreferences() throws Exception {
        // Dead zone 12 is stored before the dialog opens, so the tab must show the stored value.
        EasyPanPreferences.setDeadZone(12);
        JMenuItem item = null;
        for (Component c : MainApplication.getMenu().moreToolsMenu.getMenuComponents()) {
            // The last item with this exact label wins; if none matches, item stays null and the
            // assertion below fails.
            if (c instanceof JMenuItem && "Easy Pan settings…".equals(((JMenuItem) c).getText())) {
                item = (JMenuItem) c;
            }
        }
        assertNotNull(item);
        // invokeLater returns at once, so the click runs on the event thread while this thread
        // goes on to wait for the dialog.
        SwingUtilities.invokeLater(item::doClick);
        PreferenceTabbedPane pane = JosmTestSupport.waitForComponent(PreferenceTabbedPane.class);
        JosmTestSupport.waitFor(() -> pane.getSelectedTab() != null && pane.getSelectedTab().a == EasyPanPreferencesDialog.class, 10);
        List<JSpinner> spinners = new ArrayList<>();
        // The tab's spinners may appear after the tab is selected, so they are collected again
        // until all seven are present.
        JosmTestSupport.waitFor(() -> {
            spinners.clear();
            spinners.addAll(JosmTestSupport.components(pane.getSelectedComponent(), JSpinner.class));
            return spinners.size() == 7;
        }, 10);
        // Spinner 3 shows the dead zone stored above; spinner 0 is the gain, which is checked
        // after OK below.
        assertEquals(12.0, ((Number) spinners.get(3).getValue()).doubleValue());
        JosmTestSupport.runOnEdt(() -> spinners.get(0).setValue(5.0));
        JosmTestSupport.answer("OK").get();
        JosmTestSupport.waitFor(() -> EasyPanPreferences.getGain() == 5.0, 10);
        // Restoring the defaults keeps the changed gain and dead zone from leaking into later
        // tests.
        EasyPanPreferences.resetToDefaults();
    }

    @Test
    void holdingSpaceInTheMapModePansAndAFocusLossDuringTheThrowDoesNotBlockTheNextPress() throws Exception {
        JosmTestSupport.openMap(new DataSet(), 10, 10);
        EasyPanMapMode mode = null;
        for (IconToggleButton b : MainApplication.getMap().allMapModeButtons) {
            if (b.getAction() instanceof EasyPanMapMode) {
                mode = (EasyPanMapMode) b.getAction();
            }
        }
        assertNotNull(mode);
        EasyPanMapMode easyPan = mode;
        MapView mapView = MainApplication.getMap().mapView;
        JosmTestSupport.runOnEdt(() -> {
            MainApplication.getMap().selectMapMode(easyPan);
            // Key handling needs focus on the map view, so the next line waits until the view owns
            // it.
            mapView.requestFocus();
        });
        JosmTestSupport.waitFor(mapView::isFocusOwner, 10);

        EastNorth before = mapView.getCenter();
        pan(mapView, 150, false);
        EastNorth afterFirst = mapView.getCenter();
        // Moving the pointer 150 px right of centre must lower the centre's easting.
        assertTrue(afterFirst.east() < before.east(), "the view moves while the key is held");

        // a focus loss during the throw must not block the next press
        JosmTestSupport.runOnEdt(() -> easyPan.focusLost(null));
        JosmTestSupport.runOnEdt(() -> mapView.requestFocus());
        JosmTestSupport.waitFor(mapView::isFocusOwner, 10);
        EastNorth beforeSecond = mapView.getCenter();
        pan(mapView, -150, false);
        // A leftward pan must raise the easting, which shows the mode accepted a new press after
        // the focus loss.
        assertTrue(mapView.getCenter().east() > beforeSecond.east(), "the second press pans again");

        // a pointer brought back into the dead zone before the release leaves nothing to throw
        JosmTestSupport.runOnEdt(() -> easyPan.focusLost(null));
        JosmTestSupport.runOnEdt(() -> mapView.requestFocus());
        JosmTestSupport.waitFor(mapView::isFocusOwner, 10);
        pan(mapView, 150, true);
        EastNorth released = mapView.getCenter();
        // After the release the centre must stay where it was for 300 ms, so any leftover throw
        // fails the equality.
        Thread.sleep(300);
        assertEquals(released, mapView.getCenter());
    }

    /**
     * Presses Space with the pointer at the view's centre, moves it by dx and holds for half a second,
     * then, if back is set, returns it to the centre for a fifth of a second before the release.
     */
    private static void pan(MapView mapView, int dx, boolean back) throws Exception {
        Point origin = mapView.getLocationOnScreen();
        int cx = origin.x + mapView.getWidth() / 2;
        int cy = origin.y + mapView.getHeight() / 2;
        robot.mouseMove(cx, cy);
        // Waiting for idle around the key press keeps the pointer move from overtaking the press.
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_SPACE);
        robot.waitForIdle();
        robot.mouseMove(cx + dx, cy);
        // Holding the offset for half a second lets the view pan for a while before the release.
        Thread.sleep(500);
        if (back) {
            robot.mouseMove(cx, cy);
            Thread.sleep(200);
        }
        robot.keyRelease(KeyEvent.VK_SPACE);
        robot.waitForIdle();
    }
}
