/*
 * Fit mode named "fill" that pins a node to its parent's origin and copies the given size onto it.
 * Its JSON form holds only the preset name, and the private constructor leaves INSTANCE as the
 * only object.
 */
package com.dradara.layout.preset;

import com.dradara.fit.FitMode;
import com.dradara.layer.Unit;

import org.cydebex.core.state.Size;
import org.json.JSONObject;

/**
 * Пресет "fill": ставит элемент в начало координат родителя и растягивает
 * его на переданный размер.
 */
public final class FillPreset implements FitMode {

    public static final FillPreset INSTANCE = new FillPreset();

    private FillPreset() {
    }

    @Override
    public String getName() {
        return "fill";
    }

    @Override
    public void apply(Unit node, Size rh) {
        node.getPositionInParent().set(0.0, 0.0);
        node.getSize().set(rh);
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("preset", getName());
        return obj;
    }
}
