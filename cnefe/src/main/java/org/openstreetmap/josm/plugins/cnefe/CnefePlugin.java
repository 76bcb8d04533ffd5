/*
 * Registers the validator tests and applies any pending update while the plugin is constructed,
 * then defers all GUI wiring to a later turn of the event dispatch thread. That deferred block
 * builds the menu from the singleton actions, registers the toolbar actions and starts the
 * plugin's monitors, filters, styles and update checks. The toolbar order is kept in the "toolbar"
 * preference. That list is rewritten so the plugin's entries sit between separators after redo or
 * undo, and only then is the toolbar control refreshed. The live JToolBar is then searched for
 * buttons whose action or toolbar id matches, and those buttons are painted yellow. A container
 * listener on the toolbar and a map-frame listener run the styling again later, so buttons created
 * after startup are coloured too.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.openstreetmap.josm.data.validation.OsmValidator;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MainMenu;
import org.openstreetmap.josm.gui.preferences.ToolbarPreferences;
import org.openstreetmap.josm.plugins.Plugin;
import org.openstreetmap.josm.plugins.PluginInformation;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.Logging;

public class CnefePlugin extends Plugin {
    private static final String PREF_TOOLBAR = "toolbar";
    private static final String STYLED_CLIENT_PROP = "cnefe.yellow.styled";
    private static final Color CNEFE_BUTTON_YELLOW = new Color(242, 236, 200);
    private static final Color CNEFE_BUTTON_YELLOW_SELECTED = new Color(230, 216, 150);
    private static final Color CNEFE_BUTTON_BORDER = new Color(155, 150, 120);

    public CnefePlugin(PluginInformation info) {
        super(info);

        CnefeAutoUpdater.applyPendingUpdateOnStartup();

        OsmValidator.addTest(CnefeValidatorTest.class);
        OsmValidator.addTest(CnefePlaceValidatorTest.class);

        // The null checks below on the menu, frame and toolbar let each part be skipped on its own
        // when that piece of the GUI is absent.
        SwingUtilities.invokeLater(() -> {
            // This list drives toolbar registration, reordering and colouring; the config and
            // about actions appear only in the menu, so they get no toolbar button or yellow
            // style.
            List<Action> cnefeActions = Arrays.asList(
                CnefeSplitAction.getInstance(),
                CnefeMergeAction.getInstance(),
                CnefeNameOrganizerAction.getInstance(),
                CnefePostalCodeOrganizerAction.getInstance(),
                CnefeSelectionHighlightToggleAction.getInstance(),
                CnefeCopyNameFromBackgroundAction.getInstance(),
                CnefeOverpassDownloadAction.getInstance()
            );
            if (MainApplication.getMenu() != null && MainApplication.getMainFrame() != null) {
                JMenu cnefeMenu = new JMenu("CNEFE 2022");
                MainMenu.add(cnefeMenu, CnefeSplitAction.getInstance());
                MainMenu.add(cnefeMenu, CnefeMergeAction.getInstance());
                MainMenu.add(cnefeMenu, CnefeNameOrganizerAction.getInstance());
                MainMenu.add(cnefeMenu, CnefePostalCodeOrganizerAction.getInstance());
                // Toggle actions are wrapped in check-box items so the menu shows their selected
                // state.
                cnefeMenu.add(new JCheckBoxMenuItem(CnefeSelectionHighlightToggleAction.getInstance()));
                MainMenu.add(cnefeMenu, CnefeOverpassDownloadAction.getInstance());
                cnefeMenu.add(new JCheckBoxMenuItem(CnefeCopyNameFromBackgroundAction.getInstance()));
                MainMenu.add(cnefeMenu, CnefeConfigAction.getInstance());
                cnefeMenu.addSeparator();

                cnefeMenu.add(CnefeLinksMenuFactory.createLinksSubmenu());
                cnefeMenu.add(CnefeFilterManager.createShowOnlyFilterSubmenu());
                cnefeMenu.addSeparator();
                MainMenu.add(cnefeMenu, CnefeAboutAction.getInstance());

                // Insert before the last menu of the bar
                JMenuBar mainMenuBar = MainApplication.getMainFrame().getJMenuBar();
                if (mainMenuBar != null) {
                    // The menu goes just before the last one, e.g. with 8 menus it lands at index
                    // 7; Math.max keeps the index at 0 on an empty bar.
                    mainMenuBar.add(cnefeMenu, Math.max(0, mainMenuBar.getMenuCount() - 1));
                }
            }
            if (MainApplication.getToolbar() != null) {
                for (Action action : cnefeActions) {
                    MainApplication.getToolbar().register(action);
                }
                // The preference is rewritten before refreshToolbarControl, so the rebuild already
                // uses the new order.
                ensureCnefeButtonsAfterUndoRedo(cnefeActions);
                MainApplication.getToolbar().refreshToolbarControl();
                applyYellowStyleToCnefeButtons(cnefeActions);
                // A second pass on a later event-queue turn also catches buttons that exist only
                // after the current event finishes.
                SwingUtilities.invokeLater(() -> applyYellowStyleToCnefeButtons(cnefeActions));
            }

            // On every new map frame, the copy-name mode state and the button colours are applied
            // again.
            MainApplication.addMapFrameListener((oldFrame, newFrame) -> {
                if (newFrame != null) {
                    SwingUtilities.invokeLater(() -> {
                        CnefeCopyNameFromBackgroundAction.getInstance()
                            .applyModeState(CnefeCopyNameFromBackgroundAction.getInstance().isSelected());
                        applyYellowStyleToCnefeButtons(cnefeActions);
                    });
                }
            });
            CnefeSplitAction.getInstance().refreshEnabledState();
            CnefeConflictPanel.getInstance().refreshState();
            CnefePlaceLiveMonitor.getInstance().start();
            CnefeFilterManager.ensurePresetFiltersInstalled();
            CnefeMapCssManager.installDefaultStyles();
            CnefeSelectionHighlightToggleAction.getInstance();
            CnefeCopyNameFromBackgroundAction.getInstance().applyModeState(CnefeCopyNameFromBackgroundAction.getInstance().isSelected());
            CnefeAutoUpdater.checkForUpdatesAsync(false);
            CnefeMvtTokenSync.syncAsync(false);
        });
    }

    /**
     * Moves the CNEFE toolbar entries, enclosed by separators, right after "redo"
     * (or the last "undo"), or to the end if neither is present.
     */
    private static void ensureCnefeButtonsAfterUndoRedo(List<Action> cnefeActions) {
        try {
            List<String> cnefeIds = new ArrayList<>();
            for (Action action : cnefeActions) {
                String actionId = resolveToolbarActionId(action);
                if (actionId != null && !actionId.isBlank()) {
                    cnefeIds.add(actionId);
                }
            }
            if (cnefeIds.isEmpty()) {
                return;
            }
            Set<String> cnefeIdSet = new LinkedHashSet<>(cnefeIds);

            // JOSM's current toolbar: the preference, or JOSM's default toolbar when it is unset.
            List<String> toolbar = new ArrayList<>(ToolbarPreferences.getToolString());
            // Existing plugin entries are removed first (compared trimmed), so repeated startups
            // move them instead of duplicating them.
            toolbar.removeIf(item -> item != null && cnefeIdSet.contains(item.trim()));

            int insertIndex = toolbar.size();
            // The first "redo" wins and stops the scan; without one, the position after the last
            // "undo" is used, and with neither the entries go to the end.
            for (int i = 0; i < toolbar.size(); i++) {
                String item = toolbar.get(i) != null ? toolbar.get(i).trim() : "";
                if ("redo".equalsIgnoreCase(item)) {
                    insertIndex = i + 1;
                    break;
                }
                if ("undo".equalsIgnoreCase(item)) {
                    insertIndex = i + 1;
                }
            }

            List<String> ordered = new ArrayList<>();
            ordered.add("|");
            ordered.addAll(cnefeIds);
            ordered.add("|");

            // Example: [open, undo, redo, |, zoom] gets [|, a, b, |] at index 3, giving [open,
            // undo, redo, |, a, b, |, |, zoom]; the pass below then removes the doubled separator.
            toolbar.addAll(insertIndex, ordered);

            // Drop null entries and collapse consecutive separators
            List<String> deduped = new ArrayList<>();
            for (String item : toolbar) {
                if (item == null) {
                    continue;
                }
                String normalized = item.trim();
                if ("|".equals(normalized) && !deduped.isEmpty() && "|".equals(deduped.get(deduped.size() - 1))) {
                    continue;
                }
                deduped.add(normalized);
            }

            // The preference is written only as the last step, so a failure earlier in the method
            // leaves it unchanged.
            Config.getPref().putList(PREF_TOOLBAR, deduped);
        } catch (Throwable t) {
            Logging.warn("CNEFE 2022: falha ao posicionar botões na barra de ferramentas: " + t.getMessage());
        }
    }

    private static void applyYellowStyleToCnefeButtons(List<Action> cnefeActions) {
        try {
            // Without a frame or toolbar there is nothing to colour yet; a later call from the
            // map-frame listener can still succeed.
            if (MainApplication.getMainFrame() == null || MainApplication.getToolbar() == null) {
                return;
            }
            Set<String> cnefeIds = new LinkedHashSet<>();
            for (Action action : cnefeActions) {
                String actionId = resolveToolbarActionId(action);
                if (actionId != null && !actionId.isBlank()) {
                    cnefeIds.add(actionId.trim());
                }
            }
            if (cnefeIds.isEmpty()) {
                return;
            }

            // The first JToolBar found in a depth-first walk of the content pane is used as the
            // main toolbar.
            JToolBar mainToolbar = findMainToolBar(MainApplication.getMainFrame().getContentPane());
            if (mainToolbar == null) {
                return;
            }

            styleButtonsInContainer(mainToolbar, cnefeActions, cnefeIds);

            // Restyle whenever the toolbar is rebuilt; the listener is attached only once
            if (!Boolean.TRUE.equals(mainToolbar.getClientProperty("cnefe.container.listener"))) {
                mainToolbar.putClientProperty("cnefe.container.listener", Boolean.TRUE);
                mainToolbar.addContainerListener(new ContainerAdapter() {
                    @Override
                    public void componentAdded(ContainerEvent e) {
                        // Deferred so the added component is in place before the whole toolbar is
                        // scanned and restyled again.
                        SwingUtilities.invokeLater(() -> styleButtonsInContainer(
                            mainToolbar, cnefeActions, cnefeIds));
                    }
                });
            }
            mainToolbar.revalidate();
            mainToolbar.repaint();
        } catch (Throwable t) {
            Logging.warn("CNEFE 2022: falha ao aplicar cor amarela nos botões: " + t.getMessage());
        }
    }

    /**
     * Matching buttons are decorated but not searched further; every other container is searched
     * recursively for nested buttons.
     */
    private static void styleButtonsInContainer(Container container, List<Action> cnefeActions,
            Set<String> cnefeIds) {
        for (Component comp : container.getComponents()) {
            if (comp instanceof AbstractButton && isCnefeToolbarComponent(
                    comp, cnefeActions, cnefeIds)) {
                decorateButtonYellow((AbstractButton) comp);
            } else if (comp instanceof Container) {
                styleButtonsInContainer((Container) comp, cnefeActions, cnefeIds);
            }
        }
    }

    /**
     * The background is set on every call, but the border and change listener are added only once
     * per button, guarded by STYLED_CLIENT_PROP.
     */
    private static void decorateButtonYellow(AbstractButton button) {
        final Color bg = button.isSelected() ? CNEFE_BUTTON_YELLOW_SELECTED : CNEFE_BUTTON_YELLOW;
        button.setOpaque(true);
        button.setContentAreaFilled(true);
        button.setBackground(bg);
        button.putClientProperty("JButton.backgroundColor", bg);

        if (!Boolean.TRUE.equals(button.getClientProperty(STYLED_CLIENT_PROP))) {
            button.putClientProperty(STYLED_CLIENT_PROP, Boolean.TRUE);
            button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CNEFE_BUTTON_BORDER, 1),
                BorderFactory.createEmptyBorder(2, 3, 2, 3)
            ));
            // When the selected state changes, the colour is swapped, so a toggle button shows the
            // darker yellow while it is on.
            button.addChangeListener(event -> {
                Color updated = button.isSelected() ? CNEFE_BUTTON_YELLOW_SELECTED : CNEFE_BUTTON_YELLOW;
                button.setBackground(updated);
                button.putClientProperty("JButton.backgroundColor", updated);
                button.repaint();
            });
        }
        button.repaint();
    }

    /**
     * Pre-order depth-first search; a JToolBar is returned itself, so toolbars nested inside it
     * are never reached.
     */
    private static JToolBar findMainToolBar(Component component) {
        if (component == null) {
            return null;
        }
        if (component instanceof JToolBar) {
            return (JToolBar) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JToolBar found = findMainToolBar(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A button matches when it holds one of the listed action objects, or when its action carries
     * a listed "toolbar" id even though it is a different object.
     */
    private static boolean isCnefeToolbarComponent(Component component, List<Action> cnefeActions,
            Set<String> cnefeIds) {
        if (component == null) {
            return false;
        }
        if (component instanceof AbstractButton) {
            Action buttonAction = ((AbstractButton) component).getAction();
            if (buttonAction != null) {
                if (cnefeActions.contains(buttonAction)) {
                    return true;
                }
                Object actionToolbarId = buttonAction.getValue("toolbar");
                if (actionToolbarId != null && cnefeIds.contains(actionToolbarId.toString().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing or blank "toolbar" value gives null, and callers skip that action.
     */
    private static String resolveToolbarActionId(Action action) {
        if (action == null) {
            return null;
        }
        Object toolbarId = action.getValue("toolbar");
        if (toolbarId != null && !toolbarId.toString().isBlank()) {
            return toolbarId.toString().trim();
        }
        return null;
    }
}
