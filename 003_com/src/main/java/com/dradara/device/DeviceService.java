package com.dradara.device;

import com.dradara.project.Project;
import com.dradara.geoimport.FileMetadataReader;
import com.dradara.project.model.BaseSource;
import com.dradara.project.model.Device;
import com.dradara.project.model.FolderSource;
import com.dradara.project.model.Identifiable;
import com.dradara.sdk.SourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Thin facade that forwards device operations to the project's DeviceManager.
 */
public final class DeviceService {

    private final Project app;

    public DeviceService(Project app) {
        this.app = app;
    }

    private DeviceManager getDeviceManager() {
        return app.getSourceManager();
    }

    /**
     * Copies the devices into a new list, so callers can change it without touching the manager's
     * list.
     */
    private List<Device> getAllDevices() {
        return StreamSupport.stream(app.getSourceManager().getDevices().spliterator(), false)
                .collect(java.util.stream.Collectors.toList());
    }

    private List<Device> getDevicesByType(SourceType sourceType) {
        return StreamSupport.stream(app.getSourceManager().getDevices().spliterator(), false)
                .collect(java.util.stream.Collectors.toList()).stream()
                .filter(d -> d.getTypeState().get() == sourceType)
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Each call goes through addDevice and so creates and saves a new device rather than looking
     * one up.
     */
    private Device findDevice(String title, SourceType sourceType) {
        return app.getSourceManager().addDevice(title, sourceType);
    }

    private void removeDevice(Device device) {
        app.getSourceManager().removeDevice(device);
    }

    private void bindSource(BaseSource source, Device device) {
        app.getSourceManager().bindSource(source, device);
    }

    private void bindSourceToDevice(BaseSource source, SourceType sourceType, Device device) {
        app.getSourceManager().bindSourceToDevice(source, sourceType, device);
    }

    private void unbindSourceAuto(BaseSource source) {
        app.getSourceManager().unbindSource(source, source.getType());
    }

    private void unbindSource(BaseSource source, SourceType sourceType) {
        app.getSourceManager().unbindSource(source, sourceType);
    }

    private List<DeviceMatch> findDevicesForSource(BaseSource source) {
        return app.getSourceManager().findDevicesForSource(source);
    }

    private String exportDevices() {
        return app.getSourceManager().exportJson();
    }

    private void importDevices(String json, DeviceManager.MergeMode mergeMode) {
        app.getSourceManager().importJson(json, mergeMode);
    }

    private void loadGlobalProfile() {
        app.getSourceManager().loadGlobalProfile();
    }

    private void saveProfile() {
        app.getSourceManager().saveProfile();
    }

    /**
     * Counts only direct children of the root folder, skipping folders; sources without a device
     * are not counted.
     */
    private Map<Long, Integer> countDeviceUsage() {
        Map<Long, Integer> counts = new HashMap<>();
        for (BaseSource source : app.getRootFolder().getChildren()) {
            if (source instanceof FolderSource) {
                continue;
            }
            Device device = source.getStateHolder().getDevice();
            if (device != null) {
                // Starts at 1 for a new id and adds 1 for each further source with the same
                // device.
                counts.merge(device.getId(), 1, Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Returns an empty list when the device is null or has no hints, since nothing could match.
     */
    private List<BaseSource> findSourcesForDevice(Device device) {
        if (device == null) {
            return new ArrayList<>();
        }
        List<String> hints = device.getItemsState().getItems();
        if (hints == null || hints.isEmpty()) {
            return new ArrayList<>();
        }
        SourceType type = device.getTypeState().get();
        long deviceId = device.getId();
        new FileMetadataReader();
        List<BaseSource> result = new ArrayList<>();
        for (BaseSource source : app.getRootFolder().getChildren()) {
            // Exact type comparison here, unlike the display-type mapping used in
            // findDevicesForSource.
            if (source.getType() != type) {
                continue;
            }
            Long bound = ((Identifiable) source).getProject().getSettingsStore()
                    .findDeviceId(((Identifiable) source).getId(), source.getType());
            // Sources already bound to this device are skipped, so only new candidates are
            // returned.
            if (bound != null && bound.longValue() == deviceId) {
                continue;
            }

            // Если ещё не привязан к этому устройству — считаем кандидатом по метаданным (_flat)
            Map<?, ?> meta = FileMetadataReader.readMetadata(source);
            String flat = (String) meta.get("_flat");
            if (flat == null || flat.isEmpty()) {
                continue;
            }
            for (String hint : hints) {
                if (hint != null && !hint.isEmpty() && FileMetadataReader.containsIgnoreCase(flat, hint)) {
                    result.add(source);
                    // Stops at the first matching hint so a source is added at most once.
                    break;
                }
            }
        }
        return result;
    }
}
