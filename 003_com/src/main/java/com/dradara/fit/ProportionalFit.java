/*
 * Stores a unit's position and size as fractions of a container's width and height. `create`
 * divides the unit's current pixel values by the container size, and `apply` multiplies the
 * fractions by whatever size it is given. For example, a unit at x=50 in a container 200 wide
 * stores 0.25, and applied to a 400-wide container it lands at x=100. `toJson` and `fromJson`
 * carry the four fractions through JSON.
 */
package com.dradara.fit;

import com.dradara.layer.Unit;

import org.cydebex.core.state.Size;
import org.json.JSONObject;

/**
 * Keeps a unit's position and size as fractions of its container, so it scales with the container.
 */
public final class ProportionalFit implements FitMode {

    private final double x;
    private final double y;
    private final double width;
    private final double height;

    private ProportionalFit(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The unit's current layout in the container; null when the container has no area.
     */
    static ProportionalFit create(Unit ctx, Size containerSize) {
        // The divisions below need a usable size, so callers must handle the null result.
        if (containerSize.isBad()) {
            return null;
        }
        double w = containerSize.getWidth();
        double h = containerSize.getHeight();
        return new ProportionalFit(ctx.getPositionInParent().getX() / w, ctx.getPositionInParent().getY() / h,
                ctx.getSize().getWidth() / w, ctx.getSize().getHeight() / h);
    }

    static ProportionalFit fromJson(JSONObject json) {
        // Missing keys default to x=0, y=0, width=1 and height=1, so an empty object covers the
        // whole container.
        return new ProportionalFit(json.optDouble("x", 0), json.optDouble("y", 0),
                json.optDouble(Size.KEY_WIDTH, 1), json.optDouble(Size.KEY_HEIGHT, 1));
    }

    @Override
    public String getName() {
        return PROPORTIONAL;
    }

    @Override
    public void apply(Unit ctx, Size size) {
        // With a width fraction of 0.5 and a size 800 wide, the unit becomes 400 wide.
        ctx.getPositionInParent().set(x * size.getWidth(), y * size.getHeight());
        ctx.getSize().set(width * size.getWidth(), height * size.getHeight());
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // The preset name is written here but not read back by `fromJson`, which reads only the
        // four numbers.
        json.put(PRESET_KEY, PROPORTIONAL);
        json.put("x", x);
        json.put("y", y);
        json.put(Size.KEY_WIDTH, width);
        json.put(Size.KEY_HEIGHT, height);
        return json;
    }
}
