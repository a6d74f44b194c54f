/*
 * Pairs a device with the number of its match hints found in a source's metadata, as built and
 * sorted by DeviceManager.findMatchingDevices.
 */
package com.dradara.project.devices;

import com.dradara.sensor.Device;

public final class DeviceMatch {

    private final Device device;
    private final int score;

    public DeviceMatch(Device device, int score) {
        this.device = device;
        this.score = score;
    }

    public final Device getDevice() {
        return device;
    }

    public final int getScore() {
        return score;
    }
}
