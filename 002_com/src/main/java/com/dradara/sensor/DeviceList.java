/*
 * Keeps the Device children of a StateContainer, with private lookups by local id, global id or
 * title that scan in list order and return the first match, or null if none matches.
 */
package com.dradara.sensor;

import java.util.Iterator;

import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateContainerChildList;

public class DeviceList extends StateContainerChildList<Device> {

    public DeviceList(StateContainer parent) {
        super(parent);
    }

    private Device findByLocalId(long localId) {
        Iterator<Device> iterator = iterator();
        while (iterator.hasNext()) {
            Device device = iterator.next();
            // Matches with ==, so searching for 0 finds the first device with no assigned id.
            if (device.getLocalId() == localId) {
                return device;
            }
        }
        return null;
    }

    private Device findByGlobalId(String globalId) {
        // A null argument matches nothing, even a device whose global id is null.
        if (globalId == null) {
            return null;
        }
        for (Device device : this) {
            String deviceGlobalId = device.getGlobalId();
            if (globalId.equals(deviceGlobalId)) {
                return device;
            }
        }
        return null;
    }

    private Device findByTitle(String title) {
        // A null title matches nothing; devices whose title state holds null are never returned.
        if (title == null) {
            return null;
        }
        for (Device device : this) {
            String deviceTitle = device.getTitle().get();
            if (title.equals(deviceTitle)) {
                return device;
            }
        }
        return null;
    }
}
