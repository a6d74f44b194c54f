/*
 * Integer setting named "manualBearing" that accepts 0 through 359 and defaults to 0, with a title
 * taken from the geoMap locale keys.
 */
package com.dradara.indicator;

import com.dradara.sdk.properties.IntegerProperty;

final class ManualBearingProperty extends IntegerProperty {
    ManualBearingProperty() {
        setRange(0, 359);
    }

    @Override
    public String getName() {
        return "manualBearing";
    }

    @Override
    public Integer getDefault() {
        return 0;
    }

    public String getTitle() {
        return localized("Plugin.Indicator.geoMap.manualBearing.title");
    }

}
