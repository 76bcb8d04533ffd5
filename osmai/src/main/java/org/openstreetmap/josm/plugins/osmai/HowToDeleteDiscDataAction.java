/*
 * Reports where the plugin's downloaded data lives. When the menu item or its shortcut fires, the
 * path received at construction is printed to standard output and shown in a message dialog.
 * Nothing is deleted by this code; the user removes the folder by hand.
 */
package org.openstreetmap.josm.plugins.osmai;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.gui.help.HelpUtil;
import org.openstreetmap.josm.tools.I18n;
import org.openstreetmap.josm.tools.Shortcut;

/**
 * Tells the user which folder holds the data downloaded by the plugin,
 * so that it can be deleted to free up disc space.
 */
public class HowToDeleteDiscDataAction
extends JosmAction
{
	/**
	 * The folder path fixed at construction; every invocation shows this same string unchanged.
	 */
	private final String dataPath;

    public HowToDeleteDiscDataAction(final String dataPath) {
        super(I18n.tr("HowToDeleteDiscDataAction"), "info",
        		I18n.tr("Tells you how to delete the downloaded data associated with osmai plugin.\nThis would free up some disc space.\nIf you need the data in the future when using osmai, \nthen osmai will download it at that time.\n"),
        Shortcut.registerShortcut("osmai:howToDeleteDiscDataAction", I18n.tr("File: {0}", I18n.tr("howToDeleteDiscDataAction")), KeyEvent.VK_D, Shortcut.ALT), false);
        putValue("help", HelpUtil.ht("/Action/HowToDeleteDiscDataAction"));
        this.dataPath = dataPath;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	String path = this.dataPath;
    	System.out.println (String.format ("You want to delete: %s", path));
		JOptionPane.showMessageDialog (null, String.format(
    			"You want to delete the folder\n%s\n(including the folder's contents of course)",
    			path));
    }

    @Override
    protected void updateEnabledState() {
        // Always enabled, whatever the layers or selection, since showing the path needs no map
        // data.
        setEnabled(true);
    }
}
