package com.dradara.project.devices;

import com.dradara.project.Project;
import com.dradara.gpx.MetadataReader;
import com.dradara.sensor.Device;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sdk.SourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Project-level API for device registration and item linking.
 *
 * Delegates to {@link DeviceManager}.
 */
public class ProjectDevices {

    private final Project project;

    public ProjectDevices(Project project) {
        this.project = project;
    }

    // ── Manager access ──────────────────────────────────────────────────

    /** Gets the device manager for this project. */
    public DeviceManager getManager() {
        return project.getDeviceManager();
    }

    // ── Device management ───────────────────────────────────────────────

    /** Gets all devices in the project. */
    private List<Device> getAllDevices() {
        // Materialises the manager's Iterable into a new list, so callers can filter or iterate it
        // without touching the manager's own collection.
        return StreamSupport.stream(getManager().getDevices().spliterator(), false)
                .collect(Collectors.toList());
    }

    /** Gets all devices of a specific source type. */
    public final List<Device> getDevicesOfType(SourceType sourceType) {
        // Compares with == on the enum value held in the device's property, so a device whose type
        // property holds null never matches.
        return getAllDevices().stream()
                .filter(d -> d.getSourceType().get() == sourceType)
                .collect(Collectors.toList());
    }

    /** Finds an existing device or creates a new one. */
    public final Device findDevice(String title, SourceType sourceType) {
        // Whether an existing device is reused depends entirely on createDevice; this method adds
        // no lookup of its own.
        return getManager().createDevice(title, sourceType);
    }

    /** Deletes a device. */
    private void removeDevice(Device device) {
        getManager().deleteDevice(device);
    }

    // ── File-device linking ─────────────────────────────────────────────

    /** Links a file to a device. */
    public final void linkItemToDevice(SourceNode item, Device device) {
        getManager().linkSource(item, device);
    }

    /** Links a file to a device, scoped by source type. */
    private void linkItemToDeviceOfType(SourceNode item, SourceType type, Device device) {
        getManager().linkSourceWithType(item, type, device);
    }

    /** Unlinks a file from its device for the file's own type. */
    private void linkItemByType(SourceNode item) {
        // Despite the name, this unlinks: it clears the link for the item's own type only, leaving
        // links under other types in place.
        getManager().unlinkSourceOfType(item, item.getType());
    }

    /** Unlinks a file from its device for a specific type. */
    private void linkItemOfType(SourceNode item, SourceType type) {
        // Also an unlink, for an explicit type that may differ from the item's own type.
        getManager().unlinkSourceOfType(item, type);
    }

    /** Gets all device matches for a file. */
    private List<DeviceMatch> getItemLinks(SourceNode item) {
        return getManager().findMatchingDevices(item);
    }

    // ── Persistence ─────────────────────────────────────────────────────

    /** Exports the device manager state. */
    private String getDeviceSummary() {
        return getManager().exportJson();
    }

    /** Imports device manager state. */
    private void applyDeviceOption(String json, DeviceManager.MergeMode mergeMode) {
        getManager().importJson(json, mergeMode);
    }

    /** Loads the global device profile. */
    private void refreshManager() {
        getManager().loadGlobalProfile();
    }

    /** Saves the global device profile. */
    private void clearManager() {
        getManager().saveGlobalProfile();
    }

    /** Counts items per device, skipping folders. */
    public final Map<Long, Integer> countItemsPerDevice() {
        Map<Long, Integer> counts = new HashMap<>();
        // Walks every descendant of the root, so nested items are counted, not only direct
        // children.
        for (SourceNode item : project.getRoot().getChildsRecurse()) {
            // Folders carry no device of their own and are excluded from the counts.
            if (item instanceof FolderSource) continue;
            Device d = item.getDateTime().getDevice();
            if (d != null) {
                // Keys by local id; a device with no linked items is absent from the map rather
                // than mapped to zero.
                counts.merge(d.getLocalId(), 1, Integer::sum);
            }
        }
        return counts;
    }

    // ── Device suggestions ──────────────────────────────────────────────

    /** Finds items of the device's type, not yet linked to it, whose flat metadata matches one of its hints. */
    public final List<SourceNode> findMatchingItems(Device device) {
        // A null device or one without hints yields a fresh empty list, never null, so callers can
        // always iterate the result.
        if (device == null) return new ArrayList<>();
        List<String> hints = device.getMatchHints().get();
        if (hints == null || hints.isEmpty()) return new ArrayList<>();
        SourceType srcType = device.getSourceType().get();
        long deviceId = device.getLocalId();
        new MetadataReader();
        List<SourceNode> matches = new ArrayList<>();
        for (SourceNode item : project.getRoot().getChildsRecurse()) {
            // Only items of exactly the device's source type are candidates; folders are skipped
            // here too unless their type equals it.
            if (item.getType() != srcType) continue;
            Long linked = item.getDeviceId();
            // Compares the unboxed id, so an item linked to this device is skipped while unlinked
            // items (null id) stay candidates.
            if (linked != null && linked == deviceId) continue;
            Map<String, String> tags = MetadataReader.readMetadata(item);
            // Only the flattened metadata text is searched; an item whose metadata has no "_flat"
            // entry can never match.
            String fullText = tags.get("_flat");
            if (fullText == null || fullText.isEmpty()) continue;
            // Null or empty hints are ignored rather than matching everything.
            for (String hint : hints) {
                if (hint != null && !hint.isEmpty()
                        && MetadataReader.containsIgnoreCase(fullText, hint)) {
                    matches.add(item);
                    // Stops at the first matching hint so an item is added once even when several
                    // hints match it.
                    break;
                }
            }
        }
        return matches;
    }
}
