/*
 * Example indicator with fixed name, title and tags and no properties; it uses a plain context and
 * draws one line of text each render.
 */
package com.example.hello;

import com.dradara.sdk.Indicator;
import com.dradara.sdk.IndicatorContext;
import com.dradara.sdk.properties.IProperty;

import java.awt.Color;

/** Draws the player time in the top left corner. */
public class HelloIndicator extends Indicator {

    @Override public String getName() { return "hello"; }
    @Override public String getTitle() { return "Hello"; }
    @Override public String getDescription() { return "Shows the player time."; }
    @Override public String getTags() { return "example"; }
    @Override public IProperty[] defineProperties() { return new IProperty[0]; }

    @Override
    public IndicatorContext createContext(IndicatorContext.Player player, IndicatorContext.Canvas canvas) {
        // An anonymous subclass is enough because this indicator keeps no drawing state of its
        // own.
        return new IndicatorContext(player, canvas) { };
    }

    @Override
    public void render(IndicatorContext context) {
        context.graphics.setColor(Color.WHITE);
        // The y of 20 is the text baseline, so the glyphs sit just below the top edge.
        context.graphics.drawString("Hello " + context.player.time, 10, 20);
    }
}
