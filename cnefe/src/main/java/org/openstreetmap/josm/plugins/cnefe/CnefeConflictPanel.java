/*
 * Provides a single button that opens CnefeSplitDialog for two selected OSM primitives whose IBGE
 * address codes overlap. A selection listener added in the constructor and refreshState, called
 * after settings change, both recompute the enabled state from the active data set's current
 * selection. The button is enabled only when the duplicate IBGE check preference is on, exactly
 * two primitives are selected, and their codes, expanded from semicolon lists and numeric ranges,
 * share at least one number.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.openstreetmap.josm.data.osm.DataSelectionListener;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.event.SelectionEventManager;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.spi.preferences.Config;

public class CnefeConflictPanel extends JPanel {
    private final JButton resolveButton;
    /**
     * Created lazily by getInstance; because the constructor is public, any other instance would
     * register its own selection listener.
     */
    private static CnefeConflictPanel instance;

    public CnefeConflictPanel() {
        super(new BorderLayout());
        this.resolveButton = new JButton("Resolver Conflito de ID");
        this.resolveButton.setEnabled(false);
        this.resolveButton.addActionListener(e -> openResolutionDialog());

        add(this.resolveButton, BorderLayout.CENTER);

        // Recomputes the button on every selection change in JOSM, using the active layer's
        // selection rather than the event's contents.
        SelectionEventManager.getInstance().addSelectionListener(
                (DataSelectionListener) event -> updateButtonState(getSelectedOsmPrimitives()));
    }

    public static synchronized CnefeConflictPanel getInstance() {
        if (instance == null) {
            instance = new CnefeConflictPanel();
        }
        return instance;
    }

    public void refreshState() {
        updateButtonState(getSelectedOsmPrimitives());
    }

    private void updateButtonState(Collection<? extends OsmPrimitive> selected) {
        // With the preference off, or with any count other than two, the button is disabled before
        // any tag is parsed.
        if (!Config.getPref().getBoolean(CnefeConfigAction.PREF_CHECK_DUPLICATE_IBGE, false)
                || selected == null || selected.size() != 2) {
            this.resolveButton.setEnabled(false);
            return;
        }
        List<OsmPrimitive> list = new ArrayList<>(selected);
        if (list.size() != 2) {
            this.resolveButton.setEnabled(false);
            return;
        }
        
        Set<Long> n1 = expandIbgeToNumbers(getIbgeValue(list.get(0)));
        Set<Long> n2 = expandIbgeToNumbers(getIbgeValue(list.get(1)));
        
        // Check if there are any overlapping numbers
        n1.retainAll(n2);
        
        boolean hasConflict = !n1.isEmpty();
        this.resolveButton.setEnabled(hasConflict);
    }

    private void openResolutionDialog() {
        // The selection is read again at click time, and only its size is checked; the overlap is
        // not tested a second time.
        List<OsmPrimitive> list = getSelectedOsmPrimitives();
        if (list.size() == 2) {
            CnefeSplitDialog dialog = new CnefeSplitDialog(list.get(0), list.get(1));
            dialog.setVisible(true);
        }
    }

    private String getIbgeValue(OsmPrimitive p) {
        // Falls back to the alternate key when the main one is missing or blank; it returns ""
        // when neither gives a value, which expands to an empty set.
        String v = p.get("IBGE:COD_UNICO_ENDERECO");
        if (v == null || v.trim().isEmpty()) {
            v = p.get("IBGE:CODIGO_UNICO_ENDERECO");
        }
        return v != null ? v : "";
    }

    private Set<Long> expandIbgeToNumbers(String ibge) {
        Set<Long> nums = new TreeSet<>();
        if (ibge == null || ibge.isEmpty()) return nums;
        // Each semicolon part is either a single number or a range "a-b"; parts that do not parse
        // are skipped without an error, so "12;x;5-7" gives {5,6,7,12}.
        String[] parts = ibge.split(";");
        for (String p : parts) {
            p = p.trim();
            if (p.contains("-")) {
                String[] range = p.split("-");
                try {
                    long start = Long.parseLong(range[0].trim());
                    long end = Long.parseLong(range[1].trim());
                    // A range is expanded only when start ≤ end and it spans at most 10000 steps;
                    // "9-3" or "1-20000" adds nothing.
                    if (start <= end && (end - start) <= 10000) {
                        for (long i = start; i <= end; i++) nums.add(i);
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else {
                try {
                    nums.add(Long.parseLong(p));
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return nums;
    }

    private List<OsmPrimitive> getSelectedOsmPrimitives() {
        List<OsmPrimitive> list = new ArrayList<>();
        // With no active data set, the list is empty, which disables the button and makes a click
        // do nothing.
        if (MainApplication.getLayerManager().getActiveDataSet() != null) {
            for (org.openstreetmap.josm.data.osm.OsmPrimitive osm : MainApplication.getLayerManager().getActiveDataSet()
                    .getSelected()) {
                if (osm instanceof OsmPrimitive) {
                    list.add(osm);
                }
            }
        }
        return list;
    }
}
