/*
 * Declares the colour and images a lane view needs: the background, a lane's type image and its
 * direction image.
 */
package org.openstreetmap.josm.plugins.lanetool.view.style;

import java.awt.Color;
import java.awt.Image;

import org.openstreetmap.josm.plugins.lanetool.data.Lane;

public interface LanesStyle {

  Color getBackgroundColor();

  Image getBackgroundImage();

  Image getLaneImage(Lane lane);

  Image getDirectionImage(Lane lane);

}
