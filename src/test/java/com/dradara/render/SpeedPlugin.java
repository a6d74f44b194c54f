/*
 * A test plugin with two indicators. Bar draws a red bar whose length in pixels equals the speed
 * of the atom found at the player's time. Frame draws the video source's frame stretched over the
 * canvas. Bar lists Mark as its default figure, and Mark paints a blue square in the canvas's
 * bottom-right corner. Each indicator builds its own context type. Frame's context carries the
 * video source context made in createContext, and render reads it back through a cast, so the two
 * methods must stay paired.
 */
package com.dradara.render;

import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.IndicatorContext;
import com.dradara.sdk.PluginContext;
import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.figures.FigureContext;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.SpeedAtomProperty;
import com.dradara.sdk.properties.VideoSourceProperty;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

import org.cydebex.core.state.maket.Maket;

/**
 * Test plugin: the source's video frame, and a red bar as many pixels long as the speed at the player
 * time, with a blue mark figure.
 */
public class SpeedPlugin implements IPlagin {
    @Override public String getUID() { return "test.speed"; }
    @Override public String getVersion() { return "1.0"; }
    @Override public String getTags() { return ""; }
    @Override public int getDbVersion() { return 0; }
    /**
     * A new array is returned on each call, with Bar first and then Frame.
     */
    @Override public IIndicator[] defineIndicators() { return new IIndicator[]{new Bar(), new Frame()}; }
    @Override public String[] defineAdditionLocales() { return new String[0]; }
    @Override public void onAttach(PluginContext context) { }
    @Override public void onDetach() { }

    public static class Bar extends Indicator {
        /**
         * This is Bar's only property, and render makes both the time conversion and the atom
         * lookup through it.
         */
        final SpeedAtomProperty speed = new SpeedAtomProperty();
        @Override public String getName() { return "bar"; }
        @Override public String getTitle() { return "Bar"; }
        @Override public String getDescription() { return ""; }
        @Override public String getTags() { return ""; }
        @Override public IProperty[] defineProperties() { return new IProperty[]{speed}; }
        @Override public List<Class<? extends Figure<?>>> defaultFigures() { return List.of(Mark.class); }
        /**
         * The maket layer is 512 by 256, so a speed above 512 draws a bar wider than the layer.
         */
        @Override public void defineMaket(Maket maket) { maket.setLayerSize(512d, 256d); }
        @Override public IndicatorContext createContext(IndicatorContext.Player p, IndicatorContext.Canvas c) { return new Ctx(p, c); }

        @Override
        public void render(IndicatorContext c) {
            // Drawn only with the plugin's database of the open project at hand.
            if (c.db == null) {
                return;
            }
            // The player time is converted to the property's raw time before the lookup; the
            // result is null when no row covers that time.
            SpeedSensorAtom atom = speed.queryAtom(speed.convertToRawTime(c.player.time));
            c.graphics.setColor(Color.RED);
            // A null atom gives width 0, so nothing shows. A speed of 120 fills a 120 by 10
            // rectangle from the top-left corner, and the height is always 10.
            c.graphics.fillRect(0, 0, atom == null ? 0 : atom.speed, 10);
        }
    }

    public static class Frame extends Indicator {
        final VideoSourceProperty video = new VideoSourceProperty();
        @Override public String getName() { return "frame"; }
        @Override public String getTitle() { return "Frame"; }
        @Override public String getDescription() { return ""; }
        @Override public String getTags() { return ""; }
        @Override public IProperty[] defineProperties() { return new IProperty[]{video}; }
        /**
         * A fresh video source context is made for each indicator context and handed to FrameCtx,
         * which render depends on.
         */
        @Override public IndicatorContext createContext(IndicatorContext.Player p, IndicatorContext.Canvas c) { return new FrameCtx(p, c, video.createContext()); }

        @Override
        public void render(IndicatorContext c) {
            // The cast holds only because createContext returns a FrameCtx; any other context
            // would throw ClassCastException. The frame is requested at the canvas size.
            BufferedImage frame = ((FrameCtx) c).frame.frameAt(video.convertToRawTime(c.player.time), c.width, c.height);
            // The null argument means no observer is notified while the image loads.
            c.graphics.drawImage(frame, 0, 0, c.width, c.height, null);
        }
    }

    public static class FrameCtx extends IndicatorContext {
        final VideoSourceProperty.VideoSourceContext frame;
        FrameCtx(Player player, Canvas canvas, VideoSourceProperty.VideoSourceContext frame) {
            super(player, canvas);
            this.frame = frame;
        }
    }

    public static class Ctx extends IndicatorContext {
        Ctx(Player player, Canvas canvas) { super(player, canvas); }
    }

    public static class Mark extends Figure<MarkCtx> {
        @Override public String getName() { return "mark"; }
        @Override public String getTitle() { return "Mark"; }
        @Override public IProperty[] defineProperties() { return new IProperty[0]; }
        @Override public MarkCtx createContext(IndicatorContext indicator) { return new MarkCtx(indicator); }

        @Override
        public void render(MarkCtx c) {
            c.graphics.setColor(Color.BLUE);
            // On a 100 by 50 canvas the square covers x 90 to 99 and y 40 to 49.
            c.graphics.fillRect(c.width - 10, c.height - 10, 10, 10);
        }
    }

    public static class MarkCtx extends FigureContext<IndicatorContext> {
        MarkCtx(IndicatorContext indicator) { super(indicator); }
    }
}
