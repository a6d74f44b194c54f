/*
 * Fit mode named "auto" that hands all placement to the node's own applyAutoLayout and ignores the
 * passed size. Its JSON form holds only the preset name, and the private constructor leaves the
 * shared INSTANCE as the only object.
 */
package com.dradara.layout.preset;

import com.dradara.fit.FitMode;
import com.dradara.layer.Unit;

import org.cydebex.core.state.Size;
import org.json.JSONObject;

/**
 * Пресет "auto": передаёт элементу команду автоматической раскладки.
 */
public final class AutoPreset implements FitMode {

    public static final AutoPreset INSTANCE = new AutoPreset();

    private AutoPreset() {
    }

    @Override
    public String getName() {
        return "auto";
    }

    @Override
    public void apply(Unit node, Size rh) {
        node.applyAutoLayout();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("preset", getName());
        return obj;
    }
}
