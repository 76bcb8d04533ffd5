/*
 * Builds the plugin's menu when JOSM loads it. It resolves one data directory, creates every
 * action with that same path and adds each action to a new top-level menu in the order the actions
 * are constructed. Apart from the action references, the class keeps no state, and all work
 * happens in the constructor.
 */
package org.openstreetmap.josm.plugins.osmainnet;

import java.awt.event.KeyEvent;
import java.nio.file.Paths;

import javax.swing.JMenu;

import org.openstreetmap.josm.actions.JosmAction;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MainMenu;
import org.openstreetmap.josm.gui.help.HelpUtil;
import org.openstreetmap.josm.plugins.Plugin;
import org.openstreetmap.josm.plugins.PluginInformation;
import org.openstreetmap.josm.spi.preferences.Config;
import org.openstreetmap.josm.tools.I18n;

public class OsmAINNetPlugin extends Plugin
{
    private final JosmAction openAnalysedTileAction;
    private final JosmAction whereIsDiskDataAction;
    private final JosmAction analyseTileAction;
    private final JosmAction analyseVisibleAreaAction;
    private final JosmAction openLatestAnalysedTileAction;
    private final JosmAction explainTileAction;
    private final JosmAction markLocationAction;
    private final JosmAction openNearestRect;
    private final JosmAction openNearestOrthogfit;
    private final JosmAction openNearestPrune;
    private final JosmAction openNearestOrthog;
    private final JosmAction openNearestLightprune;

    public OsmAINNetPlugin(final PluginInformation info) {
        super(info);

        // This defaults to false when the preference is unset, so the fixed base path below is
        // used unless osmainnet.useJosmPath is switched on.
        final boolean useJosmPathQ = Config.getPref().getBoolean("osmainnet.useJosmPath", false);

        // With the preference on, the base comes from JOSM's per-plugin user data directory
        // instead of the hard-coded location.
        final String osmainnetPath = useJosmPathQ ? getPluginDirs().getUserDataDirectory(false).getPath()
                : Paths.get("/home", "user", "sha2", "osm").toString();
        // Every action receives the requests_and_responses folder under the chosen base. For
        // example, with the preference off on a Unix system this gives
        // /home/user/sha2/osm/requests_and_responses.
        final String dataPath = Paths.get(osmainnetPath, "requests_and_responses").toString();
        // The resolved path is printed to standard output once at startup, so the directory
        // actually in use can be checked.
        System.out.println(String.format("\ndataPath: %s\n", dataPath));

        final MainMenu mainMenu = MainApplication.getMenu();
        // Registers a top-level menu with mnemonic H. The number 12 is the position argument
        // passed to addMenu.
        final JMenu osmainnetMenu = mainMenu.addMenu(
                "osmainnet",
                I18n.trc("menu", "osmainnet"),
                KeyEvent.VK_H,
                12,
                HelpUtil.ht("/Menu/osmainnet")
        );

        // Entries appear in the order of these add calls, so reordering the statements reorders
        // the menu.
        openAnalysedTileAction = new OpenAnalysedTileAction(dataPath);
        MainMenu.add(osmainnetMenu, openAnalysedTileAction);

        analyseTileAction = new AnalyseTileAction(dataPath);
        MainMenu.add(osmainnetMenu, analyseTileAction);

        analyseVisibleAreaAction = new AnalyseVisibleAreaAction(dataPath);
        MainMenu.add(osmainnetMenu, analyseVisibleAreaAction);

        openLatestAnalysedTileAction = new OpenLatestAnalysedTileAction(dataPath);
        MainMenu.add(osmainnetMenu, openLatestAnalysedTileAction);

        explainTileAction = new ExplainTileAction(dataPath);
        MainMenu.add(osmainnetMenu, explainTileAction);

        markLocationAction = new MarkLocationAction(dataPath);
        MainMenu.add(osmainnetMenu, markLocationAction);

        whereIsDiskDataAction = new WhereIsDiskDataAction(dataPath);
        MainMenu.add(osmainnetMenu, whereIsDiskDataAction);

        // The five OpenNearest variants follow, bound to Alt+1 to Alt+5 in the order rect,
        // orthogfit, prune, orthog, lightprune.
        openNearestRect = new OpenNearestRect(dataPath);
        MainMenu.add(osmainnetMenu, openNearestRect);

        openNearestOrthogfit = new OpenNearestOrthogfit(dataPath);
        MainMenu.add(osmainnetMenu, openNearestOrthogfit);

        openNearestPrune = new OpenNearestPrune(dataPath);
        MainMenu.add(osmainnetMenu, openNearestPrune);

        openNearestOrthog = new OpenNearestOrthog(dataPath);
        MainMenu.add(osmainnetMenu, openNearestOrthog);

        openNearestLightprune = new OpenNearestLightprune(dataPath);
        MainMenu.add(osmainnetMenu, openNearestLightprune);

}

}
