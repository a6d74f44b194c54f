/*
 * Sensor property for GeoSensorAtom data in table sensors_geo_data that can also query the
 * selected sensor for zoom approximation and land bounds. Both queries find that sensor by id in
 * the current file source's sensor list, and fall back when no geo sensor is found.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IFileSource;
import com.dradara.sdk.data.GeoSensorAtom;
import com.dradara.sdk.data.IGeoSensor;
import com.dradara.sdk.data.ISensor;
import com.dradara.sdk.data.ISensorList;
import com.dradara.sdk.data.LandBounds;

public class GeoSensorProperty extends SensorProperty<GeoSensorAtom> {

    public static final String TABLE_NAME = "sensors_geo_data";

    private static final String TITLE_KEY = "Plugin.Property.geo.title";

    public GeoSensorProperty() {
        super("geo", GeoSensorAtom.class, TABLE_NAME);
    }

    @Override
    public String getName() {
        return "Geo";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }

    public int approximateZoom(int zoom) {
        ISensor sensor = findSensor();
        // With no matching geo sensor, the requested zoom is returned unchanged.
        return sensor instanceof IGeoSensor ? ((IGeoSensor) sensor).approximateZoom(zoom) : zoom;
    }

    public LandBounds queryLandBounds() {
        ISensor sensor = findSensor();
        // Returns null when no matching geo sensor is found.
        return sensor instanceof IGeoSensor ? ((IGeoSensor) sensor).queryLandBounds() : null;
    }

    private ISensor findSensor() {
        // Only a file source provides a sensor list; any other source, or none, yields null.
        if (!(getSource() instanceof IFileSource source))
            return null;
        long sensorId = getSensorId();
        // A sensor id of 0 means no sensor is selected.
        if (sensorId == 0)
            return null;
        ISensorList list = source.getSensorList();
        // Linear scan in list order; the first sensor whose id matches is returned.
        for (int i = 0; i < list.size(); i++) {
            ISensor sensor = list.get(i);
            if (sensor.getId() == sensorId)
                return sensor;
        }
        return null;
    }

}
