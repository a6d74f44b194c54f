package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.LongAttr;

import com.dradara.map.state.Zoom;
import com.dradara.app.project.sensor.model.type.ZoomsAttr;

/**
 * A source with an element count and a zoom set, in addition to the Source attributes; subclasses
 * add more children.
 */
public abstract class ZoomSource extends Source {

    public static final String elementCountKey = "elementCount";
    public static final String zoomsKey = "zooms";

    public ZoomSource(Attributable[] children) {
        super(join(new Attributable[]{
                        new LongAttr(elementCountKey),
                        new ZoomsAttr(zoomsKey)
                },
                children),
                (byte) 0);
    }

    public final LongAttr getElementCountAttr() {
        return (LongAttr) attr(elementCountKey);
    }

    public final ZoomsAttr getZoomsAttr() {
        return (ZoomsAttr) attr(zoomsKey);
    }

    // First zoom from the given one up to 19 that is present in the zooms attribute
    private Zoom clampZoom(Zoom zoom) {
        int i = zoom.getValue();
        for (; i <= 19; i++) {
            if (getZoomsAttr().hasZoom(i)) {
                break;
            }
        }
        return new Zoom(i);
    }
}
