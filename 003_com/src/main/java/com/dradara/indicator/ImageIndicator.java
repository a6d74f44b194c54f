/*
 * Provides an image layer that draws a time-dependent frame from an image source, clips it to
 * rounded corners when asked, and strokes a border around it. The indicator builds one
 * ImageContext per player and canvas, which holds the contexts of the border and image-source
 * properties. render casts back to that context, scales border thickness and radius, and sizes the
 * frame to fit inside the border. It then fetches the frame for the converted player time, draws
 * it, and paints the border last.
 */
package com.dradara.indicator;

import com.dradara.sdk.Indicator;
import com.dradara.sdk.IndicatorContext;
import com.dradara.sdk.IndicatorSkin;
import com.dradara.sdk.properties.BorderProperty;
import com.dradara.sdk.properties.DisplayConfig;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.ImageSourceProperty;
import com.dradara.sdk.properties.Property;
import com.dradara.sdk.properties.PropertyGroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.maket.HorizontalAlign;
import org.cydebex.core.state.maket.Maket;
import org.cydebex.core.state.maket.VerticalAlign;

/**
 * This is an implementation of the Image Indicator Plugin.
 */
public final class ImageIndicator extends Indicator {

    /**
     * Holds the same literal that getName returns, but the two are separate, so changing one does
     * not change the other.
     */
    public static final String typeName = "image";

    private static final String localePrefix = "Plugin.Indicator.image";

    private final ImageSourceProperty imageSource;

    private ImageSourceProperty getImageSource() {
        return imageSource;
    }

    private final BorderProperty border;

    private BorderProperty getBorder() {
        return border;
    }

    public ImageIndicator() {
        imageSource = new ImageSourceProperty();
        border = new BorderProperty();
    }

    @Override
    public String getName() {
        return "image";
    }

    public String getTitle() {
        return localized("Plugin.Indicator.image.title");
    }

    public String getDescription() {
        return localized("Plugin.Indicator.image.description");
    }

    public String getTags() {
        return localized("Plugin.Indicator.image.tags");
    }

    /**
     * Default layout anchors the layer bottom-right at 480 by 270, with the first two margins left
     * null and 50 on the last two.
     */
    @Override
    public void defineMaket(Maket maket) {
        maket.setVertical(VerticalAlign.BOTTOM);
        maket.setHorizontal(HorizontalAlign.RIGHT);
        maket.setLayerMargin(null, null, 50d, 50d);
        maket.setLayerSize(480d, 270d);
    }

    /**
     * The image source comes first and the border second; these are the only two properties this
     * indicator exposes.
     */
    @Override
    public IProperty[] defineProperties() {
        return new IProperty[]{
                this.imageSource,
                this.border
        };
    }

    /**
     * Places just the border in the appearance group, and the cast to Property is needed for
     * config.set.
     */
    public void configureDisplay(DisplayConfig config) {
        config.set((Property) border, PropertyGroup.APPEARANCE);
    }

    /**
     * Both skins set only border values: "framed" gives a white square border 4 thick, while
     * "rounded" gives no stroke and corners of radius 30, so its rounding comes from the clip in
     * render alone.
     */
    @Override
    public IndicatorSkin[] defineSkins() {
        return new IndicatorSkin[]{
                IndicatorSkin.builder("framed", localized("Plugin.Indicator.image.skin.framed"))
                        .set(border.getColor().skin(Color.WHITE))
                        .set(border.getThickness().skin(4))
                        .set(border.getRadius().skin(0))
                        .build(),
                IndicatorSkin.builder("rounded", localized("Plugin.Indicator.image.skin.rounded"))
                        .set(border.getColor().skin(Color.WHITE))
                        .set(border.getThickness().skin(0))
                        .set(border.getRadius().skin(30))
                        .build(),
        };
    }

    /**
     * As an inner class, it reaches the indicator's border and imageSource fields, so each context
     * is built from those property instances.
     */
    public final class ImageContext extends IndicatorContext {

        public final BorderProperty.BorderContext borderContext;
        public final ImageSourceProperty.ImageSourceContext imageContext;

        public ImageContext(IndicatorContext.Player player, IndicatorContext.Canvas canvas) {
            super(player, canvas);
            borderContext = border.createContext();
            imageContext = imageSource.createContext();
        }

    }

    /**
     * render casts its argument to ImageContext, so this must keep returning that type.
     */
    @Override
    public IndicatorContext createContext(IndicatorContext.Player player, IndicatorContext.Canvas canvas) {
        return new ImageContext(player, canvas);
    }

    @Override
    public void render(IndicatorContext iContext) {
        ImageContext context = (ImageContext) iContext;
        Graphics2D g = context.graphics;

        // Both values scale to output size and truncate, e.g. thickness 4 at scale 1.5 gives 6.
        int borderThickness = (int) (context.borderContext.thickness * context.scale);
        int radius = (int) (context.borderContext.radius * context.scale);

        // Half the stroke lies on each side of the edge, so the frame loses one full thickness.
        // With width 480 and thickness 6, dx is 474, the frame is drawn from 3 to 477, and the
        // stroke covers 0 to 480. The floor of 1 keeps sizes positive when the border is wider
        // than the layer.
        int dx = Math.max(1, context.width - borderThickness);
        int dy = Math.max(1, context.height - borderThickness);

        long time = imageSource.convertToRawTime(context.player.time);

        BufferedImage image = context.imageContext.frameAt(time, dx, dy);

        // Without a frame, nothing is drawn and the graphics state is left untouched.
        if (image == null) {
            return;
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The saved clip is restored before the border is drawn, so the rounded clip neither cuts
        // the border nor leaks into later drawing.
        Shape clip = g.getClip();

        if (radius > 0) {
            // The radius is used as both the arc width and the arc height, matching the border's
            // drawRoundRect below.
            g.setClip(new RoundRectangle2D.Float(
                    (float) borderThickness / 2,
                    (float) borderThickness / 2,
                    dx, dy, radius, radius));
        }

        g.drawImage(image,
                borderThickness / 2, borderThickness / 2,
                dx, dy,
                null);

        g.setClip(clip);

        // The border is painted after the image, so it covers the frame's outer edge.
        if (borderThickness > 0) {
            g.setColor(context.borderContext.color);
            g.setStroke(new BasicStroke(borderThickness));
            if (radius > 0) {
                g.drawRoundRect(
                        borderThickness / 2, borderThickness / 2,
                        dx, dy,
                        radius, radius);
            } else {
                g.drawRect(
                        borderThickness / 2, borderThickness / 2,
                        dx, dy);
            }
        }
    }
}
