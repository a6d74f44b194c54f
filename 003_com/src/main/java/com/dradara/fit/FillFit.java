/*
 * Stateless singleton for the fill preset: it moves the unit to its parent's origin and sets its
 * size to the container size, and serializes as JSON with only the preset name.
 */
package com.dradara.fit;

import com.dradara.layer.Unit;

import org.cydebex.core.state.Size;
import org.json.JSONObject;

public final class FillFit implements FitMode {

    public static final FillFit INSTANCE = new FillFit();

    private FillFit() {
    }

    @Override
    public final String getName() {
        return FILL;
    }

    @Override
    public final void apply(Unit ctx, Size size) {
        ctx.getPositionInParent().set(0.0, 0.0);
        ctx.getSize().set(size);
    }

    @Override
    public final JSONObject toJson() {
        var json = new JSONObject();
        json.put(PRESET_KEY, FILL);
        return json;
    }
}
