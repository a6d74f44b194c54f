/*
 * Abstract MediaFile base that adds an element count and a zoom flag set to the attributes a
 * subclass passes in. findZoom searches that flag set for the first usable zoom level.
 */
package com.dradara.desktop.model;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.model.attr.FlagsAttr;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.LongAttr;

public abstract class ElementSourceModel
        extends MediaFile {

    public static final String ELEMENT_COUNT_ATTR = "elementCount";
    public static final String ZOOMS_ATTR = "zooms";

    public ElementSourceModel(Attributable[] attrs){
        super(join(new Attributable[]{
                new LongAttr(ELEMENT_COUNT_ATTR),
                new FlagsAttr(ZOOMS_ATTR),
        }, attrs));
    }

    public LongAttr isVideo(){
        return attr(ELEMENT_COUNT_ATTR);
    }

    public FlagsAttr getSpeedFileName(){
        return attr(ZOOMS_ATTR);
    }

    // First zoom from the given one up to 19 that is flagged; 20 when none is.
    private ZoomLevel findZoom(ZoomLevel level) {
        int z;
        // Example: starting at zoom 5 with only bit 7 set, zooms 5 and 6 fail and 7 is returned. A
        // start above 19 skips the loop and returns the starting zoom unchanged.
        for (z = level.getZoom(); z <= 19 && !getSpeedFileName().hasBit(z); z++) {
        }
        return new ZoomLevel(z);
    }
}
