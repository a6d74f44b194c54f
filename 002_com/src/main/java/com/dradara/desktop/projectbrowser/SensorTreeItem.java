/*
 * Tree item for a single sensor that uses the sensor's source node as its value and keeps the
 * sensor for later access.
 */
package com.dradara.desktop.projectbrowser;

import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import javafx.scene.control.TreeItem;

public final class SensorTreeItem extends TreeItem<SourceNode> {

    private final Sensor sensor;

    public SensorTreeItem(final Sensor sensor) {
        // The sensor must be non-null, since its source is read here.
        super(sensor.getSource());
        this.sensor = sensor;
    }

    public final Sensor getSensor() {
        return sensor;
    }

    /**
     * Always reports a leaf, so the item never shows an expand arrow.
     */
    @Override
    public final boolean isLeaf() {
        return true;
    }
}
