/*
 * Turns one map paint style, matched by its title or name, on while the active data set has a
 * selection and off when it has none, and can also zoom to that selection. Once registered, it
 * listens to selection and layer events. The enabled flag gates every handler, and setEnabled
 * registers or unregisters the listeners to match. Every style toggle and zoom is queued on the
 * event dispatch thread, where the style list is searched for the first source that matches. That
 * source is toggled only if its active flag differs from the requested state.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.util.List;

import javax.swing.SwingUtilities;

import org.openstreetmap.josm.actions.AutoScaleAction;
import org.openstreetmap.josm.data.osm.DataSelectionListener;
import org.openstreetmap.josm.data.osm.event.SelectionEventManager;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.layer.LayerManager;
import org.openstreetmap.josm.gui.mappaint.MapPaintStyles;
import org.openstreetmap.josm.gui.mappaint.StyleSource;
import org.openstreetmap.josm.tools.Logging;

public final class CnefeSelectionHighlightManager implements DataSelectionListener, LayerManager.LayerChangeListener {
    private static final String TARGET_STYLE_NAME = "CNEFE - Destaca selecionados, esmaece os demais";
    private static final CnefeSelectionHighlightManager INSTANCE = new CnefeSelectionHighlightManager();

    /**
     * True while both listeners are attached; it keeps register and unregister from adding or
     * removing them twice.
     */
    private boolean registered = false;
    /**
     * Starts true, but the toggle action's constructor overrides it at once from the stored
     * preference.
     */
    private boolean enabled = true;

    private CnefeSelectionHighlightManager() {
    }

    public static CnefeSelectionHighlightManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            register();
            // Zoom is requested only when the feature is switched on explicitly, not on plain
            // registration.
            updateStyleForCurrentSelection(true);
        } else {
            unregister();
            // The style is forced off, so disabling never leaves everything except the selection
            // dimmed.
            setTargetStyleActive(false, false);
        }
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        SelectionEventManager.getInstance().addSelectionListener(this);
        MainApplication.getLayerManager().addLayerChangeListener(this);
        registered = true;
        if (enabled) {
            updateStyleForCurrentSelection(false);
        }
    }

    public synchronized void unregister() {
        if (!registered) {
            return;
        }
        SelectionEventManager.getInstance().removeSelectionListener(this);
        MainApplication.getLayerManager().removeLayerChangeListener(this);
        registered = false;
    }

    @Override
    public void selectionChanged(SelectionChangeEvent event) {
        if (!enabled) {
            return;
        }
        // A null event or an empty selection turns the style off; any non-empty selection turns it
        // on and zooms to it.
        boolean hasSelection = event != null && event.getSelection() != null && !event.getSelection().isEmpty();
        setTargetStyleActive(hasSelection, hasSelection);
    }

    @Override
    public void layerAdded(LayerManager.LayerAddEvent e) {
        if (enabled) {
            updateStyleForCurrentSelection(false);
        }
    }

    @Override
    public void layerRemoving(LayerManager.LayerRemoveEvent e) {
        if (enabled) {
            // The removed layer is still present while this event is delivered, so the check is
            // deferred until the removal is done.
            SwingUtilities.invokeLater(() -> updateStyleForCurrentSelection(false));
        }
    }

    @Override
    public void layerOrderChanged(LayerManager.LayerOrderChangeEvent e) {
        if (enabled) {
            updateStyleForCurrentSelection(false);
        }
    }

    private void updateStyleForCurrentSelection(boolean zoomRequested) {
        if (!enabled) {
            setTargetStyleActive(false, false);
            return;
        }

        boolean hasSelection = false;
        if (MainApplication.getLayerManager() != null && MainApplication.getLayerManager().getActiveDataSet() != null) {
            hasSelection = !MainApplication.getLayerManager().getActiveDataSet().getSelected().isEmpty();
        }
        setTargetStyleActive(hasSelection, zoomRequested && hasSelection);
    }

    /**
     * On the EDT, toggles the target map paint style to the requested state and
     * optionally zooms to the current selection.
     */
    private void setTargetStyleActive(boolean active, boolean zoom) {
        SwingUtilities.invokeLater(() -> {
            try {
                if (MapPaintStyles.getStyles() != null) {
                    List<StyleSource> sources = MapPaintStyles.getStyles().getStyleSources();
                    // An index loop is used because toggleStyleActive takes indices; only the
                    // first matching source is considered.
                    for (int i = 0; i < sources.size(); i++) {
                        StyleSource source = sources.get(i);
                        if (source == null || !matchesTargetStyle(source)) {
                            continue;
                        }
                        // toggleStyleActive flips the state, so it is called only when the current
                        // state differs from the requested one.
                        if (source.active != active) {
                            MapPaintStyles.toggleStyleActive(new int[]{i});
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                Logging.warn("CNEFE 2022: não foi possível alternar estilo de pintura: " + t.getMessage());
            }

            try {
                // The selection is checked again here because it may have changed between queueing
                // and running.
                if (zoom && MainApplication.getMap() != null && MainApplication.getMap().mapView != null
                        && MainApplication.getLayerManager() != null
                        && MainApplication.getLayerManager().getActiveDataSet() != null
                        && !MainApplication.getLayerManager().getActiveDataSet().getSelected().isEmpty()) {
                    AutoScaleAction.zoomToSelection();
                }
            } catch (Throwable t) {
                Logging.warn("CNEFE 2022: não foi possível aplicar zoom para a seleção: " + t.getMessage());
            }
        });
    }

    private static boolean matchesTargetStyle(StyleSource source) {
        String title = source.title != null ? source.title.trim() : "";
        String name = source.name != null ? source.name.trim() : "";
        // Both values are trimmed and compared without regard to case, and either the title or the
        // name can match.
        return TARGET_STYLE_NAME.equalsIgnoreCase(title) || TARGET_STYLE_NAME.equalsIgnoreCase(name);
    }
}
