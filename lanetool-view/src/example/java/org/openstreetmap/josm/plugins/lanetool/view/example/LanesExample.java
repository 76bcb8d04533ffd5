/*
 * Builds a 320 by 80 ARGB panel with DefaultStyle and lays six sample lanes in one row at y = 4,
 * starting from x = 4. It then saves the panel and prints the path and the lane count.
 */
package org.openstreetmap.josm.plugins.lanetool.view.example;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.openstreetmap.josm.plugins.lanetool.data.Lane;
import org.openstreetmap.josm.plugins.lanetool.view.style.DefaultStyle;
import org.openstreetmap.josm.plugins.lanetool.view.style.LanesStyle;
import org.openstreetmap.josm.plugins.lanetool.view.util.ImageUtil;

/**
 * Draws a few lanes with the default style: the background tiled over a panel-sized image, then
 * each lane's image with its direction image beside it. Writes the PNG named by the first argument
 * (default target/lanes.png).
 */
public final class LanesExample {

  private LanesExample() {
  }

  public static void main(String[] args) throws IOException {
    List<Lane> lanes = Arrays.asList(
        new Lane("footway", null),
        new Lane("cycleway", Lane.Direction.FORWARD),
        new Lane("vehicle_lane", Lane.Direction.FORWARD),
        new Lane("bus_lane", Lane.Direction.BACKWARD),
        new Lane("vehicle_lane", Lane.Direction.BOTH),
        new Lane("tram", null));
    LanesStyle style = new DefaultStyle();
    BufferedImage panel = new BufferedImage(320, 80, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = panel.createGraphics();
    g.setColor(style.getBackgroundColor());
    // The colour is filled first, so any transparent parts of the background image show it instead
    // of empty pixels.
    g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
    // fillWithImage tiles the image over the rectangle rather than stretching it.
    ImageUtil.fillWithImage(style.getBackgroundImage(), g, new Rectangle(0, 0, panel.getWidth(), panel.getHeight()));
    int x = 4;
    for (Lane lane : lanes) {
      Image laneImage = style.getLaneImage(lane);
      Image directionImage = style.getDirectionImage(lane);
      g.drawImage(laneImage, x, 4, null);
      // The direction image starts at the right edge of the lane image.
      g.drawImage(directionImage, x + laneImage.getWidth(null), 4, null);
      // Each pair takes both widths plus an 8 px gap; for example, widths 23 and 10 move x from 4
      // to 45.
      x += laneImage.getWidth(null) + directionImage.getWidth(null) + 8;
    }
    g.dispose();
    // getAbsoluteFile keeps getParentFile from returning null for a bare name such as lanes.png.
    File out = new File(args.length > 0 ? args[0] : "target/lanes.png").getAbsoluteFile();
    // The output folder is created if needed before ImageIO writes into it.
    out.getParentFile().mkdirs();
    ImageIO.write(panel, "png", out);
    System.out.println("wrote " + out.getAbsolutePath() + " with " + lanes.size() + " lanes");
  }
}
