/*
 * Stateless singleton for the auto preset: it resets the unit without using the container size,
 * and serializes as JSON holding only the preset name.
 */
package com.dradara.fit;

import com.dradara.layer.Unit;

import org.cydebex.core.state.Size;
import org.json.JSONObject;

public final class AutoFit implements FitMode {

    public static final AutoFit INSTANCE = new AutoFit();

    private AutoFit() {
    }

    @Override
    public final String getName() {
        return AUTO;
    }

    @Override
    public final void apply(Unit ctx, Size size) {
        ctx.reset();
    }

    @Override
    public final JSONObject toJson() {
        var json = new JSONObject();
        json.put(PRESET_KEY, AUTO);
        return json;
    }

}
