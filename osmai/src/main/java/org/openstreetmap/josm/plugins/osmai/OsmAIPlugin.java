/*
 * Plugin entry point. The constructor adds an osmai menu to the main menu and derives one data
 * folder under the plugin's user data directory. It then passes that same path to both menu
 * actions, so opening tiles and the delete instructions refer to one location.
 */
package org.openstreetmap.josm.plugins.osmai;

import java.awt.event.KeyEvent;
import java.nio.file.Paths;

import javax.swing.JMenu;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MainMenu;
import org.openstreetmap.josm.gui.help.HelpUtil;
import org.openstreetmap.josm.plugins.Plugin;
import org.openstreetmap.josm.plugins.PluginInformation;
import org.openstreetmap.josm.tools.I18n;

public class OsmAIPlugin extends Plugin {

	private final JosmAction openAnalysedTileAction;
	private final JosmAction howToDeleteDiscDataAction;

	public OsmAIPlugin(PluginInformation info) {
		super(info);

		// Add osm plugin menu
		final MainMenu mainMenu = MainApplication.getMenu();
		final JMenu osmaiMenu = mainMenu.addMenu("osmai",
				I18n.trc("menu", "osmai"),
				KeyEvent.VK_H, 12, HelpUtil.ht("/Menu/osmai"));
		
        // get user data directory to store (download) data
        final String osmaiPath = getPluginDirs().getUserDataDirectory(false).getPath();
        // The data folder is a "data" subfolder of the user data directory, joined with the
        // platform separator.
        final String dataPath  = Paths.get (osmaiPath, "data").toString();
		openAnalysedTileAction = new OpenAnalysedTileAction (dataPath);
		MainMenu.add (osmaiMenu, openAnalysedTileAction);

		howToDeleteDiscDataAction = new HowToDeleteDiscDataAction(dataPath);
		MainMenu.add (osmaiMenu, howToDeleteDiscDataAction);
	}
}
