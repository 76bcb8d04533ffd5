/*
 * Hooks the Easy Pan mode into JOSM. The constructor adds a More Tools menu entry that opens the
 * plugin's preference tab. mapFrameInitialized creates the map mode and its toolbar button when a
 * map frame appears, and getPreferenceSetting supplies a new settings panel each time it is
 * called.
 */
package org.openstreetmap.josm.plugins.easypan;

import static org.openstreetmap.josm.tools.I18n.tr;

import org.openstreetmap.josm.actions.PreferencesAction;
import org.openstreetmap.josm.gui.IconToggleButton;
import org.openstreetmap.josm.gui.MainApplication;
import org.openstreetmap.josm.gui.MainMenu;
import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.gui.preferences.PreferenceSetting;
import org.openstreetmap.josm.plugins.Plugin;
import org.openstreetmap.josm.plugins.PluginInformation;

/**
 * Registers the Easy Pan map mode with JOSM.
 */
public final class EasyPanPlugin extends Plugin {

    private EasyPanMapMode mapMode;

    /**
     * Creates the plugin instance requested by JOSM.
     *
     * @param info plugin metadata supplied by JOSM during loading.
     */
    public EasyPanPlugin(PluginInformation info) {
        super(info);
        MainMenu.add(MainApplication.getMenu().moreToolsMenu,
                PreferencesAction.forPreferenceTab(tr("Easy Pan settings…"), tr("Open the Easy Pan plugin preferences"),
                        EasyPanPreferencesDialog.class));
    }

    @Override
    public void mapFrameInitialized(MapFrame oldFrame, MapFrame newFrame) {
        // Runs only when a map frame appears where none existed, so each new frame gets one mode
        // and one button.
        if (oldFrame == null && newFrame != null) {
            mapMode = new EasyPanMapMode();
            MainApplication.getMap().addMapMode(new IconToggleButton(mapMode, false));
        }
    }

    @Override
    public PreferenceSetting getPreferenceSetting() {
        return new EasyPanPreferencesDialog();
    }
}
