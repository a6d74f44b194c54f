/*
 * Immutable pair of a device and the number of its match hints found in a source's metadata, used
 * to rank candidates from the highest count down.
 */
package com.dradara.device;

import com.dradara.sensor.Device;


public final class DeviceMatch {

    private final Device device;
    private final int count;

    public DeviceMatch(Device device, int count) {
        this.device = device;
        this.count = count;
    }
    public final Device getDevice() {
        return device;
    }

    public final int getCount() {
        return count;
    }
}
