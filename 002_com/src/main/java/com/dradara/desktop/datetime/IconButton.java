/*
 * Builds a fixed 20 by 20 pixel button that shows only an SVG path, scaled so its larger side fits
 * 8 pixels.
 */
package com.dradara.desktop.datetime;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.shape.SVGPath;

public final class IconButton extends Button {

    public IconButton(final String content) {
        super();
        final SVGPath svgPath = new SVGPath();
        svgPath.setContent(content);
        svgPath.getStyleClass().add("button-icon");

        // scale the icon to fit into 8x8
        final Bounds bounds = svgPath.getBoundsInParent();
        // The bounds are doubles, so a 16 by 24 path gets scale min(0.5, 0.333) = 0.333 and is
        // drawn at about 5.3 by 8, and a zero-size side gives Infinity instead of an exception.
        final double scale = Math.min(8 / bounds.getWidth(), 8 / bounds.getHeight());
        svgPath.setScaleX(scale);
        svgPath.setScaleY(scale);

        this.setPickOnBounds(true);

        this.setGraphic(svgPath);
        this.setMaxSize(20, 20);
        this.setMinSize(20, 20);
        this.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        this.setAlignment(Pos.CENTER);
        this.setFocusTraversable(false);
        this.getStyleClass().add("icon-button");
    }
}
