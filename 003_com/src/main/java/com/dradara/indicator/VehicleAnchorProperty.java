/*
 * Property named "vehicleAnchor" whose values are GeoMapIndicator.VehicleAnchor constants, with
 * the enum class handed to the base class, plus a localized title and per-value titles.
 */
package com.dradara.indicator;

import com.dradara.sdk.properties.EnumArrayProperty;

final class VehicleAnchorProperty extends EnumArrayProperty<GeoMapIndicator.VehicleAnchor> {

    VehicleAnchorProperty(Class<GeoMapIndicator.VehicleAnchor> enumArrayClazz) {
        super(enumArrayClazz);
    }

    @Override
    public String getName() {
        return "vehicleAnchor";
    }

    public String getTitle() {
        return localized("Plugin.Indicator.geoMap.vehicleAnchor.title");
    }

    /**
     * Returns exactly two labels, center then bottomThird, so their positions are the only link
     * between each label and an anchor value.
     */
    protected String[] defineTitles() {
        return new String[]{
                localized("Plugin.Indicator.geoMap.vehicleAnchor.center"),
                localized("Plugin.Indicator.geoMap.vehicleAnchor.bottomThird")
        };
    }

}
