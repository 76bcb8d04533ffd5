package org.openstreetmap.josm.plugins.qux;

import org.openstreetmap.josm.gui.MapFrame;
import org.openstreetmap.josm.plugins.Plugin;
import org.openstreetmap.josm.plugins.PluginInformation;

public class QuxPlugin extends Plugin {

  public QuxPlugin(PluginInformation info) {
    super(info);
  }

  @Override
  public void mapFrameInitialized(MapFrame oldFrame, MapFrame newFrame) {
    System.out.println("mapFrameInitialized, Qux v435");
  }
}
