/*
 * Checks DefaultStyle's image choice for each lane type and direction, and the tiling done by
 * ImageUtil.fillWithImage, by reading image sizes and single pixels.
 */
package org.openstreetmap.josm.plugins.lanetool.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.openstreetmap.josm.plugins.lanetool.data.Lane;
import org.openstreetmap.josm.plugins.lanetool.view.style.DefaultStyle;
import org.openstreetmap.josm.plugins.lanetool.view.util.ImageUtil;

class LanesViewTest {

  private static int width(Image image) {
    return image.getWidth(null);
  }

  @Test
  void defaultStylePicksTheImageForEachLaneTypeAndDirection() {
    DefaultStyle style = new DefaultStyle();
    // the placeholders are told apart by their size
    assertEquals(20, width(style.getLaneImage(null)));
    assertEquals(21, width(style.getLaneImage(new Lane("cycleway", null))));
    assertEquals(22, width(style.getLaneImage(new Lane("footway", null))));
    assertEquals(23, width(style.getLaneImage(new Lane("vehicle_lane", null))));
    assertEquals(24, width(style.getLaneImage(new Lane("bus_lane", null))));
    assertEquals(25, width(style.getLaneImage(new Lane("tram", null))));
    // Direction images are told apart by height: 16 for forward, 17 for backward, 18 for both and
    // 19 for null.
    assertEquals(16, style.getDirectionImage(new Lane("footway", Lane.Direction.FORWARD)).getHeight(null));
    assertEquals(17, style.getDirectionImage(new Lane("footway", Lane.Direction.BACKWARD)).getHeight(null));
    assertEquals(18, style.getDirectionImage(new Lane("footway", Lane.Direction.BOTH)).getHeight(null));
    assertEquals(19, style.getDirectionImage(new Lane("footway", null)).getHeight(null));
    assertEquals(32, width(style.getBackgroundImage()));
  }

  @Test
  void fillWithImageTilesAndCutsTheLastColumnAndRowInsteadOfScaling() {
    BufferedImage tile = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 10; y++) {
        // Every pixel gets its own colour, red 20·x and green 20·y, so pixel (3, 7) is red 60,
        // green 140, and a misplaced copy shows.
        tile.setRGB(x, y, (x * 20) << 16 | (y * 20) << 8);
      }
    }
    BufferedImage target = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = target.createGraphics();
    // The 25 by 15 rectangle holds two and a half tiles across and one and a half down, so the
    // last column and the last row are cut.
    ImageUtil.fillWithImage(tile, g, new Rectangle(5, 5, 25, 15));
    g.dispose();
    for (int x = 5; x < 30; x++) {
      for (int y = 5; y < 20; y++) {
        // Tiles start at the rectangle's corner, so pixel (27, 12) must match tile pixel (2, 7).
        assertEquals(tile.getRGB((x - 5) % 10, (y - 5) % 10), target.getRGB(x, y), "pixel " + x + "," + y);
      }
    }
    // nothing is drawn outside the rectangle
    assertEquals(0, target.getRGB(30, 10) & 0xffffff);
    assertEquals(0, target.getRGB(10, 20) & 0xffffff);
  }
}
