package org.openstreetmap.josm.plugins.testing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.openstreetmap.josm.data.coor.LatLon;
import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.plugins.PluginHandler;

/**
 * Starts the real JOSM once in the test JVM, with the module's plug-in jar (system property
 * {@code plugin.jar}) in a temporary JOSM home and listed in its {@code plugins} preference, so that
 * JOSM loads the plug-in as it does for a user. Also answers dialogs by pressing their buttons.
 */
public final class JosmTestSupport {
    private static Path home;

    private JosmTestSupport() {
    }

    /** Starts JOSM with the plug-in loaded (once per JVM) and returns the plug-in object JOSM created. */
    public static synchronized Object start(String pluginName, String... extraPreferences) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("josm-home");
            Path plugins = Files.createDirectories(home.resolve("plugins"));
            Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve(pluginName + ".jar"),
                    StandardCopyOption.REPLACE_EXISTING);
            StringBuilder prefs = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<preferences xmlns=\"http://josm.openstreetmap.de/preferences-1.0\" version=\"18646\">\n"
                    + "<list key=\"plugins\"><entry value=\"" + pluginName + "\"/></list>\n");
            for (String pref : extraPreferences) {
                prefs.append(pref).append('\n');
            }
            prefs.append("</preferences>\n");
            Files.writeString(home.resolve("preferences.xml"), prefs, StandardCharsets.UTF_8);
            System.setProperty("josm.home", home.toString());
            Thread main = new Thread(() -> MainApplication.main(new String[] {"--offline=all"}), "josm-main");
            main.setDaemon(true);
            main.start();
            waitFor(() -> MainApplication.getMainFrame() != null && MainApplication.getMainFrame().isShowing()
                    && PluginHandler.getPlugin(pluginName) != null, 120);
            runOnEdt(() -> { });
        }
        return PluginHandler.getPlugin(pluginName);
    }

    /** The temporary JOSM home folder. */
    public static Path home() {
        return home;
    }

    /** Adds a data layer (so that JOSM opens its map frame) and centres the view on the point. */
    public static OsmDataLayer openMap(DataSet data, double lat, double lon) throws Exception {
        OsmDataLayer layer = new OsmDataLayer(data, "test", null);
        runOnEdt(() -> MainApplication.getLayerManager().addLayer(layer));
        waitFor(() -> MainApplication.getMap() != null && MainApplication.getMap().mapView.isShowing(), 30);
        runOnEdt(() -> MainApplication.getMap().mapView.zoomTo(new LatLon(lat, lon)));
        return layer;
    }

    /** Moves the map view's centre to the point. */
    public static void centre(double lat, double lon) throws Exception {
        runOnEdt(() -> MainApplication.getMap().mapView.zoomTo(new LatLon(lat, lon)));
    }

    /** The item of a main-menu menu, found by their texts as a user finds them. */
    public static JMenuItem menuItem(String menuText, String itemText) {
        JMenuBar bar = MainApplication.getMainFrame().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            if (menu != null && menuText.equals(menu.getText())) {
                for (Component c : menu.getMenuComponents()) {
                    if (c instanceof JMenuItem && itemText.equals(((JMenuItem) c).getText())) {
                        return (JMenuItem) c;
                    }
                }
            }
        }
        throw new AssertionError("no menu item " + menuText + " > " + itemText);
    }

    /** Clicks a menu item later on the event dispatch thread, so that the dialogs it opens can be answered. */
    public static void click(JMenuItem item) {
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Waits for a data layer of that name. */
    public static OsmDataLayer waitForLayer(String name) throws InterruptedException {
        OsmDataLayer[] found = new OsmDataLayer[1];
        waitFor(() -> (found[0] = MainApplication.getLayerManager().getLayersOfType(OsmDataLayer.class).stream()
                .filter(l -> l.getName().equals(name)).findFirst().orElse(null)) != null, 30);
        return found[0];
    }

    /** Removes every layer, which closes the map frame. */
    public static void closeMap() throws Exception {
        runOnEdt(() -> new ArrayList<>(MainApplication.getLayerManager().getLayers())
                .forEach(MainApplication.getLayerManager()::removeLayer));
        waitFor(() -> MainApplication.getMap() == null, 30);
    }

    public static void runOnEdt(Runnable task) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeAndWait(task);
        }
    }

    public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met within " + seconds + " s");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits in the background for a dialog that shows a button with the given text, presses it and
     * completes with all the texts the dialog showed.
     */
    public static CompletableFuture<String> answer(String buttonText) {
        return CompletableFuture.supplyAsync(() -> {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            while (System.nanoTime() < end) {
                for (Window window : Window.getWindows()) {
                    List<Component> all = new ArrayList<>();
                    collect(window, all);
                    for (Component c : all) {
                        if (window.isShowing() && c instanceof AbstractButton && c.isShowing()
                                && buttonText.equals(((AbstractButton) c).getText())) {
                            String texts = texts(all);
                            SwingUtilities.invokeLater(((AbstractButton) c)::doClick);
                            return texts;
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            throw new AssertionError("no dialog with a button '" + buttonText + "'");
        });
    }

    /** The components of that type below the root, in depth-first order. */
    public static <T extends Component> List<T> components(Component root, Class<T> type) {
        List<Component> all = new ArrayList<>();
        collect(root, all);
        List<T> found = new ArrayList<>();
        for (Component c : all) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
        }
        return found;
    }

    /** Waits for a showing window that holds a component of that type and returns the first such component. */
    public static <T extends Component> T waitForComponent(Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    found.addAll(components(window, type));
                }
            }
            return !found.isEmpty();
        }, 60);
        return found.get(0);
    }

    /**
     * Waits until a showing window displays a text (label, text component or message) holding the
     * fragment. JOSM shows notifications one after the other, so this may wait for earlier ones.
     */
    public static void waitForText(String fragment) throws InterruptedException {
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    List<Component> all = new ArrayList<>();
                    collect(window, all);
                    if (texts(all).contains(fragment)) {
                        return true;
                    }
                }
            }
            return false;
        }, 180);
    }

    private static String texts(List<Component> components) {
        StringBuilder sb = new StringBuilder();
        for (Component c : components) {
            if (c instanceof JLabel) {
                sb.append(((JLabel) c).getText()).append('\n');
            } else if (c instanceof JTextComponent) {
                sb.append(((JTextComponent) c).getText()).append('\n');
            } else if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String) {
                sb.append(((JOptionPane) c).getMessage()).append('\n');
            }
        }
        return sb.toString();
    }

    private static void collect(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, out);
            }
        }
    }

    /** A temporary folder for a test. */
    public static File tempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }
}
