/*
 * Abstract Source that adds an element count and a zoom flags bitmask, and can pick the first
 * stored zoom at or above a requested one.
 */
package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.LongAttr;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.model.attr.FlagsAttr;

public abstract class ZoomSource extends Source {

    public static final String elementCountKey = "elementCount";
    public static final String zoomsKey = "zooms";

    public ZoomSource(Attributable[] children) {
        // The element count and zooms come right after the base attributes, followed by any
        // subclass children.
        super(join(new Attributable[]{
                        new LongAttr(elementCountKey),
                        new FlagsAttr(zoomsKey)
                },
                children),
                (byte) 0);
    }

    public final LongAttr getElementCountAttr() {
        return (LongAttr) attr(elementCountKey);
    }

    public final FlagsAttr getZoomsAttr() {
        return (FlagsAttr) attr(zoomsKey);
    }

    // First zoom from the given one up to 19 that is present in the zooms attribute
    private ZoomLevel clampZoom(ZoomLevel zoom) {
        // Scans upward from the requested zoom to 19 for the first set bit: start 3 with bits 4
        // and 10 set gives 4. With no bit set in range, i ends at 20. A start above 19 comes back
        // unchanged.
        int i = zoom.getZoom();
        for (; i <= 19; i++) {
            if (getZoomsAttr().hasBit(i)) {
                break;
            }
        }
        return new ZoomLevel(i);
    }
}
