/*
 * Checks that a Figure keeps its property values through a JSON round trip and draws through its
 * context at the canvas scale. Box's context is an inner class that reads the side property when
 * it is created.
 */
package com.dradara.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.figures.FigureContext;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.IntegerProperty;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class SdkFigureTest {

    static class Box extends Figure<Box.Ctx> {
        final IntegerProperty side = new IntegerProperty(5, "side", "Side");

        class Ctx extends FigureContext<IndicatorContext> {
            /**
             * The value is copied once at construction, so a later set on the property does not
             * reach an existing context.
             */
            final int side = Box.this.side.get();

            Ctx(IndicatorContext indicator) {
                super(indicator);
            }
        }

        @Override public String getName() { return "box"; }
        @Override public String getTitle() { return "Box"; }
        @Override public IProperty[] defineProperties() { return new IProperty[]{side}; }
        @Override public Ctx createContext(IndicatorContext indicatorContext) { return new Ctx(indicatorContext); }

        @Override
        public void render(Ctx c) {
            // A side of 10 at scale 2.0 gives 20, so on the 100 by 50 canvas the square covers x
            // 80 to 99 and y 30 to 49.
            int s = (int) (c.side * c.scale);
            c.graphics.setColor(Color.RED);
            c.graphics.fillRect(c.width - s, c.height - s, s, s);
        }
    }

    @Test
    void figureDrawsThroughContextAtCanvasScaleAndKeepsPropsInJson() {
        Box saved = new Box();
        saved.side.set(10);
        Box box = new Box();
        // The values come only through JSON, so the assertion shows the side was serialized.
        box.fromJSON(saved.toJSON(false));
        assertEquals(10, box.side.get());

        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        IndicatorContext.Player player = new IndicatorContext.Player(
                new IndicatorContext.Player.Period(0, 60_000), 1_000, "UTC");
        IndicatorContext indicator = new IndicatorContext(player, new IndicatorContext.Canvas(g, 100, 50, 2.0)) {};
        box.render(box.createContext(indicator));
        g.dispose();

        assertEquals(Color.RED.getRGB(), image.getRGB(80, 30));
        assertEquals(Color.RED.getRGB(), image.getRGB(99, 49));
        // The pixel just outside the square keeps the ARGB image's initial value of 0.
        assertEquals(0, image.getRGB(79, 29));
    }
}
