/*
 * Menu and toolbar toggle for automatic selection highlighting, saved under a boolean preference
 * that defaults to true. The constructor reads the preference and passes it to the highlight
 * manager, so the first getInstance call already registers or disables that manager. Each click
 * flips the state, stores it and applies it to the manager.
 */
package org.openstreetmap.josm.plugins.cnefe;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.openstreetmap.josm.actions.ToggleAction;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.Shortcut;

public class CnefeSelectionHighlightToggleAction extends ToggleAction {
    private static final String PREF_KEY = "cnefe.selectionHighlight.enabled";
    private static final CnefeSelectionHighlightToggleAction INSTANCE =
        new CnefeSelectionHighlightToggleAction();

    private CnefeSelectionHighlightToggleAction() {
        super(
            "Destacar selecionados automaticamente",
            "highlight_selection",
            "Ativa ou desativa automaticamente o estilo \"CNEFE - Destaca selecionados, esmaece os demais\" quando há objetos selecionados",
            Shortcut.registerShortcut(
                "cnefe:toggleSelectionHighlight",
                "CNEFE: Destacar selecionados automaticamente",
                KeyEvent.VK_UNDEFINED,
                Shortcut.NONE
            ),
            true
        );
        // A missing preference counts as enabled.
        boolean enabled = Config.getPref().getBoolean(PREF_KEY, true);
        setSelected(enabled);
        // Announces the restored state so check-box menu items and buttons bound to this action
        // show it.
        notifySelectedState();
        CnefeSelectionHighlightManager.getInstance().setEnabled(enabled);
    }

    public static CnefeSelectionHighlightToggleAction getInstance() {
        return INSTANCE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The state is flipped first, so isSelected below already returns the new value that is
        // stored and applied.
        toggleSelectedState(e);
        boolean enabled = isSelected();
        Config.getPref().putBoolean(PREF_KEY, enabled);
        notifySelectedState();
        CnefeSelectionHighlightManager.getInstance().setEnabled(enabled);
    }
}
