/*
 * Integer setting named "tilt" limited to 0 through 80 and defaulting to 50, titled from the
 * geoMap locale keys.
 */
package com.dradara.indicator;

import com.dradara.sdk.properties.IntegerProperty;

final class TiltProperty extends IntegerProperty {
    TiltProperty() {
        setRange(0, 80);
    }

    @Override
    public String getName() {
        return "tilt";
    }

    @Override
    public Integer getDefault() {
        return 50;
    }

    public String getTitle() {
        return localized("Plugin.Indicator.geoMap.tilt.title");
    }

}
