/*
 * Integer setting named "minSpeedKmh" limited to 0 through 50 and defaulting to 2, titled from the
 * geoMap locale keys.
 */
package com.dradara.indicator;

import com.dradara.sdk.properties.IntegerProperty;

final class MinSpeedProperty extends IntegerProperty {

    MinSpeedProperty() {
        setRange(0, 50);
    }

    @Override
    public String getName() {
        return "minSpeedKmh";
    }

    @Override
    public Integer getDefault() {
        return 2;
    }

    public String getTitle() {
        return localized("Plugin.Indicator.geoMap.minSpeedKmh.title");
    }

}
