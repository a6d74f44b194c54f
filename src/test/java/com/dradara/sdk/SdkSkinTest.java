/*
 * Checks how an Indicator's properties move through JSON and skins. Each property is written under
 * its own name and restored into a fresh Probe. A skin is captured from a live indicator, and
 * another is built from explicit skin values and carried through JSON. Both are applied in turn to
 * one target, so the second must overwrite the first. The zoom assertion shows that properties
 * outside the skin set keep the target's own value.
 */
package com.dradara.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.sdk.properties.BorderProperty;
import com.dradara.sdk.properties.GeoZoomProperty;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.IntegerProperty;
import com.dradara.sdk.properties.Property;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SdkSkinTest {

    static class Probe extends Indicator {
        final IntegerProperty size = new IntegerProperty(10, "size", "Size");
        final BorderProperty border = new BorderProperty();
        final GeoZoomProperty zoom = new GeoZoomProperty();

        @Override public String getName() { return "probe"; }
        @Override public String getTitle() { return "Probe"; }
        @Override public String getDescription() { return ""; }
        @Override public String getTags() { return ""; }
        @Override public IProperty[] defineProperties() { return new IProperty[]{size, border, zoom}; }
        @Override public IndicatorContext createContext(IndicatorContext.Player p, IndicatorContext.Canvas c) {
            return new IndicatorContext(p, c) {};
        }
        @Override public void render(IndicatorContext context) {}
    }

    @Test
    void propertiesGoToJsonAndSkinsApplyAndTravelAsJson() {
        Probe src = new Probe();
        src.size.set(42);
        src.border.getRadius().set(7);
        src.zoom.set(10);

        JSONObject json = new JSONObject();
        for (IProperty p : src.defineProperties())
            json.put(p.getName(), ((Property<?>) p).toJSON(false));
        Probe copy = new Probe();
        for (IProperty p : copy.defineProperties())
            ((Property<?>) p).fromJSON(json.getJSONObject(p.getName()));
        assertEquals(42, copy.size.get());
        assertEquals(7, copy.border.getRadius().get());
        assertEquals(10, copy.zoom.get());

        IndicatorSkin current = IndicatorSkin.fromIndicator(src, "Current");
        IndicatorSkin round = IndicatorSkin.builder("round", "Round")
                .set(src.size.skin(99))
                .set(src.border.getRadius().skin(30))
                .build();
        // skin(99) only makes a skin entry and leaves the live size at 42.
        assertEquals(42, src.size.get(), "skin() keeps the live value");

        Probe target = new Probe();
        // The skin is rebuilt from its JSON under the same id before being applied, which checks
        // that the JSON carries the values.
        IndicatorSkin.fromJSON("round", round.toJSON()).apply(target);
        assertEquals(99, target.size.get());
        assertEquals(30, target.border.getRadius().get());

        current.apply(target);
        assertEquals(42, target.size.get());
        assertEquals(7, target.border.getRadius().get());
        // The target keeps its own zoom of 14, not the source's 10, because the current skin did
        // not capture zoom.
        assertEquals(14, target.zoom.get(), "a non-skinnable property is not carried");
        assertTrue(target.isSkinnable());
    }
}
