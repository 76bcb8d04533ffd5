/*
 * Keeps a fixed set of "show only" search filters in JOSM's Filter dialog and mirrors their state
 * in a submenu of check boxes. Table rows are matched to presets by a loose canonical form of
 * their expression, so copies differing in quotes, spacing, case or one outer pair of parentheses
 * count as the same preset. Duplicates are removed and missing presets appended disabled, with
 * hide and invert set. Ticking a box disables every other row and enables the chosen one, writing
 * flags into both the Filter object and the table cells, then reapplies filters on the Swing event
 * thread. Reflection covers models that do not expose Filter objects directly.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.openstreetmap.josm.data.osm.DataSet;
import org.openstreetmap.josm.data.osm.Filter;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.dialogs.FilterDialog;
import org.openstreetmap.josm.gui.dialogs.FilterTableModel;
import org.openstreetmap.josm.gui.layer.LayerManager;
import org.openstreetmap.josm.gui.layer.OsmDataLayer;
import org.openstreetmap.josm.tools.Logging;

public final class CnefeFilterManager {

    /**
     * Holds a menu label, the preset text with runs of whitespace collapsed (used when creating
     * rows), and the looser canonical key used to recognise existing rows.
     */
    private static final class PresetFilter {
        final String label;
        final String text;
        final String canonicalKey;

        PresetFilter(String label, String text) {
            this.label = label;
            this.text = normalizeExpression(text);
            this.canonicalKey = canonicalize(text);
        }
    }

    /**
     * The order of this list fixes the order of the menu items, and syncMenuCheckboxes pairs the
     * two lists by index.
     */
    private static final List<PresetFilter> PRESET_FILTERS = Collections.unmodifiableList(Arrays.asList(
        new PresetFilter("Estradas e pontos de lugares", "(type:node place=*) OR (type:way highway=*)"),
        new PresetFilter("Estradas", "type:way highway=*"),
        new PresetFilter("Lugares", "type:node place=*"),
        new PresetFilter("Estradas sem nome", "type:way highway=* -name=*"),
        new PresetFilter("Endereços e POIs para conflação",
            "(type:way OR type:node) AND (\"addr:housenumber\"=* OR amenity=* OR club=* OR craft=* OR healthcare=* OR leisure=* OR \"man_made\"=* OR office=* OR place=farm OR power=* OR shop=* OR tourism=*)"),
        new PresetFilter("Pontos de Interesse (POIs)",
            "shop=* OR office=* OR craft=* OR tourism=* OR amenity=* OR healthcare=* OR ((name=* OR description=*) AND check_date=*)")
    ));

    /**
     * Rebuilt by each createShowOnlyFilterSubmenu call; entry i always belongs to
     * PRESET_FILTERS.get(i).
     */
    private static final List<JCheckBoxMenuItem> menuItems = new ArrayList<>();

    /**
     * Set once the layer listener is attached, so repeated calls never add a second listener.
     */
    private static boolean listenerRegistered = false;
    /**
     * Guards ensurePresetFiltersInstalled against nested calls while it is changing the model.
     */
    private static boolean installingNow = false;

    private CnefeFilterManager() {
    }

    /**
     * A null expression becomes the empty string; e.g. "type:way   highway=*" becomes "type:way
     * highway=*".
     */
    private static String normalizeExpression(String expression) {
        if (expression == null) return "";
        return expression.replaceAll("\\s+", " ").trim();
    }

    /**
     * Strips every double quote, collapses whitespace, lowercases with Locale.ROOT, then drops one
     * outer pair of parentheses only if it wraps the whole string. "(type:node place=*)" becomes
     * "type:node place=*", but "(a) OR (b)" keeps its parentheses, and "((a))" loses only one
     * layer.
     */
    private static String canonicalize(String expression) {
        if (expression == null) return "";
        String c = expression
                .replace("\"", "")
                .replaceAll("\\s+", " ")
                .trim()
                .toLowerCase(Locale.ROOT);

        if (c.startsWith("(") && c.endsWith(")") && hasBalancedOuterParens(c)) {
            c = c.substring(1, c.length() - 1).trim();
        }
        return c;
    }

    /**
     * True only when the first '(' is closed by the very last character. For "(a) OR (b)" the
     * depth returns to 0 at index 2, which is not the end, so it returns false.
     */
    private static boolean hasBalancedOuterParens(String s) {
        if (s.length() < 2 || s.charAt(0) != '(' || s.charAt(s.length() - 1) != ')') return false;

        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
                if (depth == 0 && i < s.length() - 1) return false;
            }
        }
        return depth == 0;
    }

    /**
     * The listener is registered even when no model exists yet, so a later layer addition retries
     * the install. Deduplication runs first so each preset is found at most once by existsInModel.
     */
    public static void ensurePresetFiltersInstalled() {
        registerLayerListenerIfNeeded();

        if (installingNow) return;

        FilterTableModel model = getFilterTableModel();
        if (model == null) return;

        installingNow = true;
        try {
            deduplicatePresetsInModel(model);

            boolean changed = false;
            for (PresetFilter pf : PRESET_FILTERS) {
                if (!existsInModel(model, pf)) {
                    Filter f = new Filter();
                    f.text = pf.text;
                    // Estados padronizados: "mostrar apenas"
                    f.enable = false;
                    f.hiding = true;
                    f.inverted = true;
                    // New rows are appended, so the indices of existing rows stay unchanged.
                    model.addFilter(f);
                    changed = true;
                }
            }

            // Only added rows trigger a reapply; removals done by deduplication alone do not.
            if (changed) {
                notifyModelAndApply(model);
            }
        } finally {
            // Cleared in finally so an exception from the model cannot leave later calls blocked.
            installingNow = false;
        }

        syncMenuCheckboxes();
    }

    private static boolean existsInModel(FilterTableModel model, PresetFilter pf) {
        return findFilterIndex(model, pf) >= 0;
    }

    /**
     * Keeps the first row for each preset canonical key and removes every later one; rows that
     * match no preset are never touched. Example: "type:node place=*" at row 0 and "(TYPE:NODE
     * place=*)" at row 3 share a key, so row 3 is removed.
     */
    private static void deduplicatePresetsInModel(FilterTableModel model) {
        Set<String> keep = new HashSet<>();
        List<Integer> toRemove = new ArrayList<>();

        for (int i = 0; i < model.getRowCount(); i++) {
            String expr = extractExpressionAtRow(model, i);
            if (expr == null || expr.isEmpty()) continue;
            String canon = canonicalize(expr);

            boolean isPreset = false;
            for (PresetFilter pf : PRESET_FILTERS) {
                if (Objects.equals(canon, pf.canonicalKey)) {
                    isPreset = true;
                    break;
                }
            }
            if (!isPreset) continue;

            // Set.add returns false when this canonical key was already kept, marking the row as a
            // duplicate.
            if (!keep.add(canon)) {
                toRemove.add(i);
            }
        }

        if (!toRemove.isEmpty()) {
            // Remove from the end so earlier row indices stay valid
            Collections.sort(toRemove, Collections.reverseOrder());
            for (int idx : toRemove) {
                removeRowFromModel(model, idx);
            }
        }
    }

    /**
     * Tries a public removeFilter(int) first; on any failure removes the index from a List field
     * of the backing object. If both fail the row silently stays.
     */
    private static void removeRowFromModel(FilterTableModel model, int row) {
        try {
            model.getClass().getMethod("removeFilter", int.class).invoke(model, row);
            return;
        } catch (Throwable ignored) {
        }

        try {
            Object target = resolveFilterBackingObject(model);
            if (removeFilterFromTarget(target, row)) return;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks the class and its superclasses and removes the index from the first List field whose
     * element there is a Filter. Returns false for a null target or when no list qualifies.
     */
    private static boolean removeFilterFromTarget(Object target, int index) {
        if (target == null) return false;

        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Field f : clazz.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(target);
                    if (!(value instanceof List)) continue;
                    @SuppressWarnings("unchecked")
                    List<Object> list = (List<Object>) value;
                    if (index < 0 || index >= list.size()) continue;
                    if (!(list.get(index) instanceof Filter)) continue;
                    list.remove(index);
                    return true;
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    /**
     * If the layer manager is missing now, the flag stays false so a later call tries again.
     * Adding a layer reinstalls presets, while removal and reordering only resync the check boxes;
     * both are deferred with invokeLater until the event has been handled.
     */
    private static void registerLayerListenerIfNeeded() {
        if (listenerRegistered || MainApplication.getLayerManager() == null) return;
        listenerRegistered = true;

        MainApplication.getLayerManager().addLayerChangeListener(new LayerManager.LayerChangeListener() {
            @Override
            public void layerAdded(LayerManager.LayerAddEvent e) {
                SwingUtilities.invokeLater(CnefeFilterManager::ensurePresetFiltersInstalled);
            }

            @Override
            public void layerRemoving(LayerManager.LayerRemoveEvent e) {
                SwingUtilities.invokeLater(CnefeFilterManager::syncMenuCheckboxes);
            }

            @Override
            public void layerOrderChanged(LayerManager.LayerOrderChangeEvent e) {
                SwingUtilities.invokeLater(CnefeFilterManager::syncMenuCheckboxes);
            }
        });
    }

    /**
     * Clears menuItems so check boxes from an earlier submenu stop being synced, then installs
     * presets and syncs so the new boxes show the table's current state.
     */
    public static JMenu createShowOnlyFilterSubmenu() {
        JMenu menu = new JMenu("Filtro Mostrar Apenas");
        menuItems.clear();

        for (PresetFilter pf : PRESET_FILTERS) {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(pf.label);
            // isSelected is read when the action fires, after Swing has flipped the box, so it
            // carries the new state.
            item.addActionListener(e -> toggleShowOnly(pf, item.isSelected()));
            menuItems.add(item);
            menu.add(item);
        }

        menu.addSeparator();
        JMenuItem disableAll = new JMenuItem("Desativar todos os filtros (mostrar todos os dados)");
        disableAll.addActionListener(e -> disableAllFilters());
        menu.add(disableAll);

        ensurePresetFiltersInstalled();
        syncMenuCheckboxes();
        return menu;
    }

    /**
     * Returns the Filter of the matching row, or appends a new disabled show-only filter when none
     * matches.
     */
    private static Filter ensureSinglePresetExists(FilterTableModel model, PresetFilter preset) {
        int idx = findFilterIndex(model, preset);
        if (idx >= 0) {
            Filter existing = getFilterAtRow(model, idx);
            if (existing != null) return existing;
        }

        Filter f = new Filter();
        f.text = preset.text;
        // Estado inicial padronizado conforme lógica do "Mostrar Apenas"
        f.enable = false;
        f.hiding = true;
        f.inverted = true;
        model.addFilter(f);
        return f;
    }

    /**
     * Checking disables every other row, presets or not, then enables, hides and inverts the
     * chosen one; unchecking only disables the chosen row and leaves the others off. The index is
     * looked up again because ensureSinglePresetExists may have appended the row at the end.
     */
    private static void toggleShowOnly(PresetFilter preset, boolean checked) {
        FilterTableModel model = getFilterTableModel();
        if (model == null) return;

        ensureSinglePresetExists(model, preset);

        int selectedIndex = findFilterIndex(model, preset);
        Filter selectedFilter = selectedIndex >= 0 ? getFilterAtRow(model, selectedIndex) : null;

        if (checked) {
            for (int i = 0; i < model.getRowCount(); i++) {
                if (i == selectedIndex) continue;
                Filter f = getFilterAtRow(model, i);
                setEnabledFlag(model, i, f, false);
            }

            if (selectedFilter != null) {
                // Resets the text to the exact preset form, so a row that matched only canonically
                // (other quotes or case) ends up with the preset expression.
                selectedFilter.text = preset.text;
            }
            setShowOnlyOrdered(model, selectedIndex, selectedFilter, true);
        } else {
            setShowOnlyOrdered(model, selectedIndex, selectedFilter, false);
        }

        // Reapply and resync only after all flags are set, so the layers are filtered once.
        notifyModelAndApply(model);
        syncMenuCheckboxes();
    }

    /**
     * Only the enable flag is cleared on every row; hide and invert stay set, so ticking a preset
     * later restores its show-only behaviour.
     */
    public static void disableAllFilters() {
        FilterTableModel model = getFilterTableModel();
        if (model == null) return;

        for (int i = 0; i < model.getRowCount(); i++) {
            Filter f = getFilterAtRow(model, i);
            setEnabledFlag(model, i, f, false);
        }

        notifyModelAndApply(model);
        syncMenuCheckboxes();
    }


    // Ordem fixa:
    // Ativa -> Ocultar -> Inverter
    // Desativa -> apenas desliga o filtro.
    private static void setShowOnlyOrdered(FilterTableModel model, int row, Filter filter, boolean active) {
        // Hide and invert are written only when enabling; disabling leaves them as they were.
        if (active) {
            setEnabledFlag(model, row, filter, true);
            setHideAndInvertFlags(model, row, filter, true, true);
        } else {
            setEnabledFlag(model, row, filter, false);
        }
    }

    /**
     * The flag goes into both the Filter object and the table cell, so reads through either path
     * agree. The column is matched by header "E" or "ENABLE…", else the first boolean column.
     */
    private static void setEnabledFlag(FilterTableModel model, int row, Filter filter, boolean enabled) {
        if (filter != null) {
            filter.enable = enabled;
        }
        setBooleanFlagInModel(model, row, enabled, 0, "E", "ENABLE");
    }

    /**
     * Hide is matched by header "H" or "HID…" (fallback: second boolean column), invert by "I" or
     * "INV…" (fallback: third).
     */
    private static void setHideAndInvertFlags(FilterTableModel model, int row, Filter filter, boolean hidden, boolean inverted) {
        if (filter != null) {
            filter.hiding = hidden;
            filter.inverted = inverted;
        }
        setBooleanFlagInModel(model, row, hidden, 1, "H", "HID");
        setBooleanFlagInModel(model, row, inverted, 2, "I", "INV");
    }

    /**
     * A column counts as boolean when its current cell value is a Boolean. The first column whose
     * trimmed, uppercased header equals exactName or starts with nameStartsWith gets the value. If
     * setValueAt throws, the scan goes on. Rows out of range are ignored.
     */
    private static void setBooleanFlagInModel(FilterTableModel model, int row, boolean value, int fallbackBooleanIndex, String exactName, String nameStartsWith) {
        if (model == null || row < 0 || row >= model.getRowCount()) return;

        List<Integer> booleanCols = new ArrayList<>();
        for (int c = 0; c < model.getColumnCount(); c++) {
            Object cell = model.getValueAt(row, c);
            if (!(cell instanceof Boolean)) continue;

            booleanCols.add(c);
            String name = model.getColumnName(c);
            if (name == null) continue;
            String trimmed = name.trim().toUpperCase(Locale.ROOT);
            if (trimmed.equals(exactName) || trimmed.startsWith(nameStartsWith)) {
                try {
                    model.setValueAt(value, row, c);
                    return;
                } catch (Throwable ignored) {
                }
            }
        }

        // No column matched by name: fall back to the n-th boolean column
        if (fallbackBooleanIndex >= 0 && fallbackBooleanIndex < booleanCols.size()) {
            try {
                model.setValueAt(value, row, booleanCols.get(fallbackBooleanIndex));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The model is read on the calling thread and the boxes are set later on the event thread. A
     * box is ticked only when its row is enabled, hiding and inverted; a missing row or model
     * unticks it.
     */
    private static void syncMenuCheckboxes() {
        FilterTableModel model = getFilterTableModel();
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < menuItems.size() && i < PRESET_FILTERS.size(); i++) {
                JCheckBoxMenuItem item = menuItems.get(i);
                PresetFilter pf = PRESET_FILTERS.get(i);

                boolean selected = false;
                if (model != null) {
                    int idx = findFilterIndex(model, pf);
                    if (idx >= 0) {
                        Filter f = getFilterAtRow(model, idx);
                        selected = f != null && f.enable && f.hiding && f.inverted;
                    }
                }
                item.setSelected(selected);
            }
        });
    }

    /**
     * Returns the first matching row, or -1; each call reads the cells of every row until it finds
     * one.
     */
    private static int findFilterIndex(FilterTableModel model, PresetFilter preset) {
        for (int i = 0; i < model.getRowCount(); i++) {
            String expr = extractExpressionAtRow(model, i);
            if (matchesPresetExpression(expr, preset)) return i;
        }
        return -1;
    }

    /**
     * Prefers the row's Filter text; otherwise returns the first cell holding a Filter with text,
     * or a string containing "=", "type:", "OR" or "AND". Returns null when nothing qualifies.
     */
    private static String extractExpressionAtRow(FilterTableModel model, int row) {
        Filter directFilter = getFilterAtRow(model, row);
        if (directFilter != null && directFilter.text != null && !directFilter.text.isEmpty()) {
            return directFilter.text;
        }

        for (int c = 0; c < model.getColumnCount(); c++) {
            Object value = model.getValueAt(row, c);

            if (value instanceof Filter) {
                Filter f = (Filter) value;
                if (f.text != null && !f.text.isEmpty()) return f.text;
            } else if (value instanceof String) {
                String s = ((String) value).trim();
                if (!s.isEmpty() && (s.contains("=") || s.contains("type:") || s.contains("OR") || s.contains("AND"))) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Accepts an exact match after whitespace normalization, or else a match of canonical keys.
     */
    private static boolean matchesPresetExpression(String expr, PresetFilter preset) {
        if (expr == null || expr.isEmpty()) return false;
        return Objects.equals(normalizeExpression(expr), preset.text)
                || Objects.equals(canonicalize(expr), preset.canonicalKey);
    }

    /**
     * Uses the first cell that holds a Filter; otherwise takes element row of the first List field
     * in the backing object whose element there is a Filter, assuming that list follows row order.
     */
    private static Filter getFilterAtRow(FilterTableModel model, int row) {
        if (model == null || row < 0 || row >= model.getRowCount()) return null;

        for (int c = 0; c < model.getColumnCount(); c++) {
            Object value = model.getValueAt(row, c);
            if (value instanceof Filter) return (Filter) value;
        }

        Object backing = resolveFilterBackingObject(model);
        if (backing == null) return null;

        for (Class<?> clazz = backing.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Field f : clazz.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(backing);
                    if (!(value instanceof List)) continue;
                    @SuppressWarnings("unchecked")
                    List<Object> list = (List<Object>) value;
                    if (row >= 0 && row < list.size() && list.get(row) instanceof Filter) {
                        return (Filter) list.get(row);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Returns the first non-null field, searched from the model's class upward, whose lowercased
     * name contains "filtermodel" or equals "model". For a non-null model it falls back to the
     * model itself, so it never returns null then.
     */
    private static Object resolveFilterBackingObject(FilterTableModel model) {
        if (model == null) return null;

        for (Class<?> clazz = model.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Field f : clazz.getDeclaredFields()) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                if (!n.contains("filtermodel") && !n.equals("model")) continue;

                try {
                    f.setAccessible(true);
                    Object value = f.get(model);
                    if (value != null) return value;
                } catch (Throwable ignored) {
                }
            }
        }
        return model;
    }

    /**
     * Null when there is no map frame or filter dialog; any exception is logged and treated the
     * same way.
     */
    private static FilterTableModel getFilterTableModel() {
        try {
            if (MainApplication.getMap() == null) return null;
            FilterDialog dialog = MainApplication.getMap().filterDialog;
            if (dialog == null) return null;
            return dialog.getFilterModel();
        } catch (Throwable t) {
            Logging.warn("CNEFE 2022: falha ao acessar o modelo da janela de Filtros: " + t.getMessage());
            return null;
        }
    }

    /**
     * Runs later on the event thread; a failed table refresh is ignored so the filters are still
     * reapplied.
     */
    private static void notifyModelAndApply(FilterTableModel model) {
        SwingUtilities.invokeLater(() -> {
            try {
                model.fireTableDataChanged();
            } catch (Throwable ignored) {
            }
            refreshDatasetFilters(model);
        });
    }

    /**
     * Tries executeFilters(true), then the no-argument form, then executeFilters on a distinct
     * backing object. It then calls any public no-argument updateDisabledState on each data
     * layer's DataSet and repaints the map. Any other exception, such as one thrown inside an
     * invoked method, skips the remaining steps and is logged.
     */
    private static void refreshDatasetFilters(FilterTableModel model) {
        try {
            if (model != null) {
                try {
                    Method executeWithRedraw = model.getClass().getMethod("executeFilters", boolean.class);
                    executeWithRedraw.invoke(model, true);
                } catch (NoSuchMethodException ignored) {
                    try {
                        Method executeWithoutRedraw = model.getClass().getMethod("executeFilters");
                        executeWithoutRedraw.invoke(model);
                    } catch (NoSuchMethodException ignoredToo) {
                    }
                }
            }

            Object backing = resolveFilterBackingObject(model);
            if (backing != null && backing != model) {
                try {
                    Method executeOnBacking = backing.getClass().getMethod("executeFilters");
                    executeOnBacking.invoke(backing);
                } catch (NoSuchMethodException ignored) {
                }
            }

            if (MainApplication.getLayerManager() != null) {
                Collection<OsmDataLayer> layers = MainApplication.getLayerManager().getLayersOfType(OsmDataLayer.class);
                for (OsmDataLayer layer : layers) {
                    DataSet ds = layer.getDataSet();
                    if (ds == null) continue;

                    for (Method m : ds.getClass().getMethods()) {
                        if (m.getName().equals("updateDisabledState") && m.getParameterCount() == 0) {
                            m.invoke(ds);
                        }
                    }
                }
            }

            if (MainApplication.getMap() != null && MainApplication.getMap().mapView != null) {
                MainApplication.getMap().mapView.repaint();
            }
        } catch (Throwable t) {
            Logging.warn("CNEFE 2022: falha ao reaplicar filtros no DataSet: " + t.getMessage());
        }
    }
}
