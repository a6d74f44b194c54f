/*
 * Gives callers a single object in front of the project's device manager. Most methods forward
 * directly to the manager, which is fetched from the project on every call, while the usage count
 * and the source search walk the root's child sources themselves. Nothing is cached here.
 */
package com.dradara.device;

import com.dradara.project.Project;
import com.dradara.geoimport.FileMetadataReader;
import com.dradara.project.devices.DeviceManager;
import com.dradara.project.devices.DeviceMatch;
import com.dradara.sensor.Device;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sdk.SourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public final class DeviceService {

    private final Project app;

    public DeviceService(Project app) {
        this.app = app;
    }

    public DeviceManager getDeviceManager() {
        return app.getDeviceManager();
    }

    /**
     * Copies the manager's devices into a new list, so a caller can change the result without
     * touching the manager's list.
     */
    public List<Device> getAllDevices() {
        return StreamSupport.stream(app.getDeviceManager().getDevices().spliterator(), false)
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Collects all devices, then keeps those whose type is the same enum constant; a null argument
     * keeps only devices whose type is null.
     */
    public List<Device> getDevicesByType(SourceType sourceType) {
        return StreamSupport.stream(app.getDeviceManager().getDevices().spliterator(), false)
                .collect(java.util.stream.Collectors.toList()).stream()
                .filter(d -> d.getSourceType().get() == sourceType)
                .collect(java.util.stream.Collectors.toList());
    }

    public Device findDevice(String title, SourceType sourceType) {
        return app.getDeviceManager().createDevice(title, sourceType);
    }

    public void removeDevice(Device device) {
        app.getDeviceManager().deleteDevice(device);
    }

    public void bindSource(SourceNode source, Device device) {
        app.getDeviceManager().linkSource(source, device);
    }

    public void bindSourceToDevice(SourceNode source, SourceType sourceType, Device device) {
        app.getDeviceManager().linkSourceWithType(source, sourceType, device);
    }

    public void unbindSourceAuto(SourceNode source) {
        app.getDeviceManager().unlinkSourceOfType(source, source.getType());
    }

    public void unbindSource(SourceNode source, SourceType sourceType) {
        app.getDeviceManager().unlinkSourceOfType(source, sourceType);
    }

    public List<DeviceMatch> findDevicesForSource(SourceNode source) {
        return app.getDeviceManager().findMatchingDevices(source);
    }

    public String exportDevices() {
        return app.getDeviceManager().exportJson();
    }

    public void importDevices(String json, DeviceManager.MergeMode mergeMode) {
        app.getDeviceManager().importJson(json, mergeMode);
    }

    public void loadGlobalProfile() {
        app.getDeviceManager().loadGlobalProfile();
    }

    public void saveProfile() {
        app.getDeviceManager().saveGlobalProfile();
    }

    /**
     * Counts only the root's direct children and skips folders, keying on the device attached to
     * each source's date-time. For example, three images on device 5 give {5=3}. A device with no
     * sources is absent from the map rather than mapped to 0.
     */
    public Map<Long, Integer> countDeviceUsage() {
        Map<Long, Integer> counts = new HashMap<>();
        for (SourceNode source : app.getRoot().getChilds()) {
            if (source instanceof FolderSource) {
                continue;
            }
            Device device = source.getDateTime().getDevice();
            if (device != null) {
                counts.merge(device.getLocalId(), 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Returns the sources of the device's own type that are not yet bound to it and whose
     * flattened metadata contains at least one of its hints. A null device, or a device without
     * hints, gives an empty list.
     */
    public List<SourceNode> findSourcesForDevice(Device device) {
        if (device == null) {
            return new ArrayList<>();
        }
        List<String> hints = device.getMatchHints().get();
        if (hints == null || hints.isEmpty()) {
            return new ArrayList<>();
        }
        SourceType type = device.getSourceType().get();
        long deviceId = device.getLocalId();
        new FileMetadataReader();
        List<SourceNode> result = new ArrayList<>();
        for (SourceNode source : app.getRoot().getChilds()) {
            if (source.getType() != type) {
                continue;
            }
            // The link is looked up with the source's own id and type; null means the source is
            // unbound, so it stays a candidate.
            Long bound = ((ProjectItem) source).getProject().getSourceDeviceLinkDb()
                    .findDeviceId(((ProjectItem) source).getId(), source.getType());
            if (bound != null && bound.longValue() == deviceId) {
                continue;
            }

            // Если ещё не привязан к этому устройству — считаем кандидатом по метаданным (_flat)
            Map<?, ?> meta = FileMetadataReader.readMetadata(source);
            String flat = (String) meta.get("_flat");
            if (flat == null || flat.isEmpty()) {
                continue;
            }
            // Null and empty hints are skipped because an empty hint would match any metadata. The
            // break adds each source at most once, even when several hints match.
            for (String hint : hints) {
                if (hint != null && !hint.isEmpty() && FileMetadataReader.containsIgnoreCase(flat, hint)) {
                    result.add(source);
                    break;
                }
            }
        }
        return result;
    }
}
