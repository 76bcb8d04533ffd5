/*
 * Supplies a fixed look for lane drawing: a black background, plus classpath images for the
 * background, each lane type and each direction. Each getter reads and decodes its image anew,
 * with no caching.
 */
package org.openstreetmap.josm.plugins.lanetool.view.style;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.openstreetmap.josm.plugins.lanetool.data.Lane;

public class DefaultStyle implements LanesStyle {

  @Override
  public Color getBackgroundColor() {
    return Color.BLACK;
  }

  @Override
  public Image getBackgroundImage() {
    return loadImage("images/background/bg.png");
  }

  @Override
  public Image getLaneImage(Lane lane) {
    // A null lane gets its own image, separate from lanes of an unknown type.
    if (lane == null) {
      return loadImage("images/lanes/none.png");
    } else if (lane instanceof Lane) {
      String laneType = lane.getLaneType();

      // Matching is exact and case-sensitive, so "Cycleway" or a null type ends at the unknown
      // image.
      if ("cycleway".equals(laneType)) {
        return loadImage("images/lanes/cycleway.png");
      }

      if ("footway".equals(laneType)) {
        return loadImage("images/lanes/footway.png");
      }

      if ("vehicle_lane".equals(laneType)) {
        return loadImage("images/lanes/vehicle_lane.png");
      }

      if ("bus_lane".equals(laneType)) {
        return loadImage("images/lanes/bus_lane.png");
      }
    }

    return loadImage("images/lanes/unknown.png");
  }

  @Override
  public Image getDirectionImage(Lane lane) {
    // A null direction gets the unknown image, and a direction other than these three throws an
    // Error.
    if (lane.getDirection() != null) {
      switch (lane.getDirection()) {
      case FORWARD:
        return loadImage("images/directions/forward.png");
      case BACKWARD:
        return loadImage("images/directions/backward.png");
      case BOTH:
        return loadImage("images/directions/both.png");
      default:
        throw new Error("unknown lane direction: " + lane.getDirection());
      }
    } else {
      return loadImage("images/directions/unknown.png");
    }
  }

  private Image loadImage(String resourceIdentifier) {
    ClassLoader cldr = getClass().getClassLoader();
    URL imageURL = cldr.getResource(resourceIdentifier);

    try {
      return ImageIO.read(imageURL);
    } catch (IOException e) {
      // Read failures are printed and turned into null, so callers may receive a null image.
      e.printStackTrace();
      return null;
    }
  }

}
