/*
 * Reports where the plugin keeps its data on disk, using the path given at construction. When
 * invoked, the action writes that path to standard output and then shows it in a message dialog.
 * It is bound to Alt+D.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import static org.openstreetmap.josm.tools.I18n.tr;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.gui.help.HelpUtil;
import org.openstreetmap.josm.tools.Shortcut;

public class WhereIsDiskDataAction extends JosmAction {
    /**
     * Fixed for the action's lifetime, since no setter exists, so every invocation reports the
     * same location.
     */
    private final String dataPath;
    public WhereIsDiskDataAction(String dataPath){
        super(
            tr("WhereIsDiskDataAction"),
            "info", //icon
            tr("Tells you where the data associated with osmainnet plugin is stored - i.e. the REQUEST, RESPONSE, etc files."),
            Shortcut.registerShortcut("osmainnet:whereIsDiskDataAction", tr("File: {0}", tr("whereIsDiskDataAction")), KeyEvent.VK_D, Shortcut.ALT), false
        );
        putValue("help", HelpUtil.ht("WhereIsDiskDataAction"));
        this.dataPath = dataPath;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        final String path = dataPath;
        System.out.println(String.format(
                "\nData is stored in\n%s\n",
                path
        ));
        // With a null parent the dialog uses a default frame rather than any specific JOSM window.
        // It blocks until dismissed.
        JOptionPane.showMessageDialog(null, String.format(
                "Data is stored in\n%s",
                path
        ));
    }
    /**
     * Overridden so the action stays enabled whatever the current layer or selection.
     */
    @Override protected void updateEnabledState() {
        setEnabled(true);
    }
}
