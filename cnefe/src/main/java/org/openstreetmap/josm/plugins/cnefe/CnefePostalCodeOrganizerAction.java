/*
 * Provides a singleton action that opens the dialog for organising several postal codes on a road.
 * It is enabled whenever a data set is active, whatever the selection holds. A static predicate
 * accepts a primitive only if it is a way that is not deleted and has a highway key of any value.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.data.osm.OsmPrimitive;
import org.openstreetmap.josm.data.osm.Way;
import org.openstreetmap.josm.tools.Shortcut;

public class CnefePostalCodeOrganizerAction extends JosmAction {
    private static final CnefePostalCodeOrganizerAction INSTANCE =
        new CnefePostalCodeOrganizerAction();

    private CnefePostalCodeOrganizerAction() {
        super(
            "Organizar de multiplos CEPs por via",
            "ceps",
            "Organiza múltiplos CEPs por via (postal_code, side:even/odd, left/right) e suas respectivas tags source:*",
            Shortcut.registerShortcut(
                "cnefe:postalCodeOrganizer",
                "CNEFE: Organizar de multiplos CEPs por via",
                KeyEvent.VK_UNDEFINED,
                Shortcut.NONE
            ),
            true
        );
    }

    public static CnefePostalCodeOrganizerAction getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        CnefePostalCodeOrganizerDialog.showDialog();
    }

    @Override
    protected void updateEnabledState() {
        // Only an active data set is required; an empty selection still leaves the action enabled.
        setEnabled(getLayerManager().getActiveDataSet() != null);
    }

    @Override
    protected void updateEnabledState(Collection<? extends OsmPrimitive> selection) {
        // Selection changes are routed to the no-argument check, so the selection content never
        // affects whether the action is enabled.
        updateEnabledState();
    }

    public static boolean isEligibleHighwayWay(OsmPrimitive primitive) {
        return (primitive instanceof Way) && !primitive.isDeleted() && primitive.hasKey("highway");
    }
}
