/*
 * Keeps the project's devices in an in-memory list that is filled once from the device database,
 * and keeps that list, the database rows and the source-to-device link store consistent with each
 * other. The methods that read the list or create devices call loadDevices first, so the SELECT
 * runs once per instance. Adding, importing and removing devices write through to the database
 * before the list changes. Binding and unbinding go through the link store and then ask the
 * project to refresh its state. A source is matched to devices by searching the source's flattened
 * metadata for each device's match hints.
 */
package com.dradara.device;

import com.dradara.project.Project;
import com.dradara.geoimport.FileMetadataReader;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.Device;
import com.dradara.sensor.DeviceList;
import com.dradara.sensor.ProjectItem;
import com.dradara.project.model.StringListState;
import com.dradara.desktop.model.DeviceModel;
import com.dradara.desktop.model.DeviceModelList;
import com.dradara.model.attr.SourceCategoryAttr;
import com.dradara.sensor.db.DeviceDb;
import com.dradara.sensor.db.SourceDeviceLinks;
import com.dradara.sdk.SourceType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeCallback;
import org.cydebex.core.state.StateChangeEvent;
import org.cydebex.core.state.StateContainer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class DeviceManager extends CoreHolder {

    private static final org.slf4j.Logger log4 = LoggerFactory.getLogger(DeviceManager.class);

    /**
     * REPLACE removes every current device before importing. MERGE_KEEP adds only entries whose
     * title and type are not already present. MERGE_OVERWRITE also updates the zone, offset and
     * match hints of devices that are already present.
     */
    public enum MergeMode {
        REPLACE,
        MERGE_KEEP,
        MERGE_OVERWRITE
    }

    /**
     * Shared with the DeviceList; its session counter is the value getSessionId reports and
     * refreshSession advances.
     */
    private final DeviceState state = new DeviceState();
    private final DeviceList devices = new DeviceList(state);

    /**
     * Set only after loadDevices has added every row, and never cleared, so rows changed in the
     * database afterwards are not read again by this instance.
     */
    private boolean loaded = false;

    /**
     * Kept as one field so that attachStateCallback removes and re-adds the same object; a new
     * method reference is a new object each time it is evaluated.
     */
    private final StateChangeCallback stateCallback = this::onStateChanged;

    public DeviceManager(Project project) {
        super(project);
    }

    public final DeviceList getDevices() {
        loadDevices();
        return devices;
    }

    /**
     * Read-only снимок текущей сессии DeviceManager.
     */
    public final long getSessionId() {
        loadDevices();
        return state.getSession();
    }

    /**
     * Ручное «продвижение» session.
     */
    public final void refreshSession() {
        loadDevices();
        this.state.updateSession();
    }

    /**
     * Linear scan of the loaded list that returns the first device with this local id, or null if
     * none has it.
     */
    public final Device findDeviceById(long deviceId) {
        loadDevices();
        for (Device d : devices) {
            if (d.getLocalId() == deviceId) {
                return d;
            }
        }
        return null;
    }

    /**
     * Saves a fresh DeviceModel so the database assigns the ids, then copies the local and global
     * ids back onto the device before registering it. An empty title is rejected, but a title of
     * spaces only passes this check.
     */
    public final Device addDevice(String title, SourceType type) {
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Device title is required");
        }
        if (type == null) {
            throw new IllegalArgumentException("Device sourceType is required");
        }
        loadDevices();
        Device device = new Device(title, type);
        DeviceModel db = new DeviceModel();
        device.writeTo(db);
        getDatabase().save(db);
        device.setLocalId(db.attrId().getLocalId().longValue());
        device.setGlobalId(db.attrId().getGlobalId());
        attachStateCallback(device);
        devices.add(device);
        return device;
    }

    private void persistDevice(Device device) {
        if (device.isNew()) {
            throw new IllegalStateException("Device is not yet persisted: " + device);
        }
        DeviceModel db = getDatabase().findById(device.getLocalId());
        if (db == null) {
            db = new DeviceModel();
        }
        device.writeTo(db);
        getDatabase().save(db);
    }

    /**
     * A device that was never saved only leaves the list. A saved device has its links dropped
     * before its row is deleted, so the link store keeps no entry that points at the deleted id.
     */
    public final void removeDevice(Device device) {
        if (device.isNew()) {
            devices.remove(device);
            return;
        }
        long deviceId = device.getLocalId();
        getAttributeStore().unlinkDevice(deviceId);
        getDatabase().deleteById(deviceId);
        devices.remove(device);
        getCore().refreshProjectState();
    }

    public final void bindSource(SourceNode source, Device device) {
        bindSourceToDevice(source, source.getType(), device);
    }

    public final void bindSourceToDevice(SourceNode source, SourceType sourceType, Device device) {
        if (source == null || sourceType == null || device == null) {
            throw new IllegalArgumentException("source / sourceType / device must not be null");
        }
        // The device linked under source id 0 for this type is the default that
        // createDefaultDevice registered, and it cannot be bound by hand. If no default exists,
        // findDeviceId gives null; equals(null) is then false, so the check passes.
        if (Long.valueOf(device.getLocalId()).equals(getAttributeStore().findDeviceId(0, sourceType))) {
            throw new IllegalStateException("Системный профиль не может быть привязан явно: " + device);
        }
        if (device.isNew()) {
            throw new IllegalStateException("Device is not persisted: " + device);
        }
        // A device only takes sources of its own type; for example, a GPX device asked for an
        // IMAGE binding throws here.
        if (device.getSourceType().get() != sourceType) {
            throw new IllegalArgumentException(
                    "Device type " + device.getSourceType().get() + " не совпадает с типом " + sourceType);
        }
        // The source must also be a ProjectItem to supply its id; any other SourceNode fails this
        // cast.
        getAttributeStore().linkSourceToDevice(((ProjectItem) source).getId(), sourceType, device.getLocalId());
        getCore().refreshProjectState();
    }

    private void unbindSourceAuto(SourceNode source) {
        unbindSource(source, source.getType());
    }

    /**
     * Null arguments return silently, whereas bindSourceToDevice throws on them.
     */
    public final void unbindSource(SourceNode source, SourceType sourceType) {
        if (source == null || sourceType == null) {
            return;
        }
        getAttributeStore().unlinkSource(((ProjectItem) source).getId(), sourceType);
        getCore().refreshProjectState();
    }

    /**
     * Returns null without creating anything if any link of this type already exists. Otherwise it
     * creates the device through addDevice and links it under source id 0, which is the key
     * bindSourceToDevice checks to refuse explicit binding.
     */
    public final Device createDefaultDevice(SourceType sourceType) {
        if (sourceType == null) {
            throw new IllegalArgumentException("sourceType must not be null");
        }
        loadDevices();
        long zeroId = new ZeroIdProvider().zeroId();
        if (getAttributeStore().hasAnyLinkOfType(sourceType)) {
            return null;
        }
        String title = defaultDeviceTitle(sourceType);
        Device device = addDevice(title.isBlank() ? "Устройство" : title, sourceType);
        getAttributeStore().linkSourceToDevice(zeroId, sourceType, device.getLocalId());
        getCore().refreshProjectState();
        return device;
    }

    /**
     * Gives the display title for each source type; null and any type without its own case get the
     * generic title.
     */
    private static String defaultDeviceTitle(SourceType sourceType) {
        if (sourceType == null) {
            return "Устройство";
        }
        return switch (sourceType) {
            case GPX -> "🛰 GPS-трекер";
            case IMAGE -> "🖼 Фотокамера";
            case VIDEO -> "🎬 Видео";
            case TELEMIGER -> "📡 Телеметрия";
            case FOLDER -> "📁 Папка";
            default -> "Устройство";
        };
    }

    /**
     * Reads the source's metadata and uses its "_flat" string, returning an empty list if the
     * source, its type or that string is missing. For each device of the same display type, it
     * counts how many match hints occur in the string, ignoring case. For example, hints ["Canon",
     * "EOS"] against "canon eos r5" give 2, so that device ranks above one scoring 1. Devices
     * scoring 0 are left out.
     */
    public final List<DeviceMatch> findDevicesForSource(SourceNode source) {
        loadDevices();
        List<DeviceMatch> matches = new ArrayList<>();
        if (source == null || source.getType() == null) {
            return matches;
        }
        new FileMetadataReader();
        Map<?, ?> meta = FileMetadataReader.readMetadata(source);
        String flat = (String) meta.get("_flat");
        if (flat == null || flat.isEmpty()) {
            return matches;
        }

        // The raw source type is mapped to its category name and back, so the comparison below
        // uses the category type, not the raw one.
        SourceType displayType = SourceCategoryAttr.typeOf(
                SourceCategoryAttr.nameOf(source.getType()));
        for (Device device : devices) {
            if (device.getSourceType().get() != displayType) {
                continue;
            }
            int count = 0;
            for (String item : device.getMatchHints().get()) {
                if (FileMetadataReader.containsIgnoreCase(flat, item)) {
                    count++;
                }
            }
            if (count > 0) {
                matches.add(new DeviceMatch(device, count));
            }
        }
        // List.sort is stable, so devices with equal counts keep their list order.
        matches.sort(Comparator.comparingInt(DeviceMatch::getCount).reversed());
        return matches;
    }

    /**
     * Serializes each device through a fresh DeviceModel and returns {"devices": [...]} indented
     * by two spaces.
     */
    public final String exportJson() {
        loadDevices();
        JSONArray array = new JSONArray();
        for (Device device : devices) {
            DeviceModel db = new DeviceModel();
            device.writeTo(db);
            array.put(db.toJson());
        }
        JSONObject root = new JSONObject();
        root.put("devices", array);
        return root.toString(2);
    }

    /**
     * Null or empty input, or a root object without "devices", leaves everything unchanged. A null
     * mode is treated as MERGE_KEEP. Text that is not valid JSON makes the JSONObject constructor
     * throw.
     */
    public final void importJson(String json, MergeMode mergeMode) {
        if (json == null || json.isEmpty()) {
            return;
        }
        if (mergeMode == null) {
            mergeMode = MergeMode.MERGE_KEEP;
        }
        JSONObject root = new JSONObject(json);
        if (!root.has("devices")) {
            return;
        }
        JSONArray array = root.getJSONArray("devices");
        loadDevices();

        // The list is copied first so that removeDevice never changes the list being iterated. The
        // removal happens before any entry is checked, so an array made only of invalid entries
        // still leaves no devices.
        if (mergeMode == MergeMode.REPLACE) {
            List<Device> snapshot = new ArrayList<>();
            for (Device d : devices) {
                snapshot.add(d);
            }
            for (Device d : snapshot) {
                removeDevice(d);
            }
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            DeviceModel db = new DeviceModel();
            db.fromJson(obj);
            String title = db.getTitleAttr().get();
            String typeKey = db.getSourceTypeAttr().get();
            // Entries without a title or a type key are skipped without error.
            if (title == null || title.isEmpty() || typeKey == null || typeKey.isEmpty()) {
                continue;
            }
            // An existing device matches only on exact title and the same type. For example,
            // "Tracker"/GPX does not match "tracker"/GPX, so the second one would be imported as a
            // new device.
            Device existing = findDeviceByTitleAndType(title, typeKey);
            if (existing == null) {
                Device device = new Device(title, SourceCategoryAttr.typeOf(typeKey));
                device.getSetupTime().setZoneAndOffset(db.getTzidAttr().get(), db.getOffsetAttr().getZeroIfNull());
                if (!db.getMatchHintsAttr().isNull()) {
                    device.getMatchHints().set(StringListState.parseList(db.getMatchHintsAttr().get()));
                }
                DeviceModel stored = new DeviceModel();
                device.writeTo(stored);
                getDatabase().save(stored);
                device.setLocalId(stored.attrId().getLocalId().longValue());
                attachStateCallback(device);
                devices.add(device);
            } else if (mergeMode == MergeMode.MERGE_OVERWRITE) {
                existing.getSetupTime().setZoneAndOffset(db.getTzidAttr().get(), db.getOffsetAttr().getZeroIfNull());
                if (!db.getMatchHintsAttr().isNull()) {
                    existing.getMatchHints().set(StringListState.parseList(db.getMatchHintsAttr().get()));
                }
                persistDeviceIfNeeded(existing);
            }
        }
    }

    private Path resolveProfilePath() {
        getCore().getSettingsGlobal();
        return null;
    }

    public final void loadGlobalProfile() {
        MergeMode mode = MergeMode.MERGE_KEEP;
        resolveProfilePath();
        log4.info("Global devices profile is not configured or missing: {}", (Object) null);
    }

    private void logProfileMissing() {
        resolveProfilePath();
        log4.info("Global devices profile is not configured or missing: {}", (Object) null);
    }

    public final void saveProfile() {
        resolveProfilePath();
        log4.info("Global devices profile path is not configured — skip save");
    }

    /**
     * Converts the key to a SourceType once and returns the first device, in list order, that
     * matches both the title and the type.
     */
    private Device findDeviceByTitleAndType(String title, String sourceTypeKey) {
        SourceType type = SourceCategoryAttr.typeOf(sourceTypeKey);
        for (Device device : devices) {
            if (title.equals(device.getTitle().get()) && device.getSourceType().get() == type) {
                return device;
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls load the rows only once. Rows arrive ordered by
     * title, and each one gets the state callback before it joins the list.
     */
    private synchronized void loadDevices() {
        if (loaded) {
            return;
        }
        DeviceModelList list = new DeviceModelList();
        this.getDatabase().fill(list, " SELECT *  FROM devices ORDER BY title");
        for (DeviceModel db : list) {
            Device device = new Device();
            device.readFrom(db);
            attachStateCallback(device);
            devices.add(device);
        }
        loaded = true;
        log4.info("DeviceManager loaded: {} device(s)", devices.size());
    }

    /**
     * Removing before adding means repeated calls leave exactly one registration of the callback.
     */
    private void attachStateCallback(Device device) {
        device.removeStateChangeCallback(stateCallback);
        device.addStateChangeCallback(stateCallback);
    }

    /**
     * Skips devices that were never saved. If the row is gone from the database, the device is
     * written into a new model and saved again.
     */
    private void persistDeviceIfNeeded(Device device) {
        if (device.isNew()) {
            return;
        }
        DeviceModel db = getDatabase().findById(device.getLocalId());
        if (db == null) {
            db = new DeviceModel();
        }
        device.writeTo(db);
        getDatabase().save(db);
    }

    private DeviceDb getDatabase() {
        return getCore().getDeviceDb();
    }

    private SourceDeviceLinks getAttributeStore() {
        return getCore().getSourceDeviceLinkDb();
    }

    private void onStateChanged(StateChangeEvent event) {
        event.getTarget();
    }

    /**
     * Source id 0 is the key that default devices are linked under.
     */
    private static final class ZeroIdProvider {
        private static long zeroId() {
            return 0L;
        }
    }

    /** Holder state for DeviceList — session counter. */
    public static final class DeviceState extends StateContainer {

        /**
         * Private, so only DeviceManager creates the instance it shares with its DeviceList.
         */
        private DeviceState() { }

        @Override
        protected final State.ItemState initState() {
            return new State.ItemState() {};
        }

        @Override
        protected final State.ItemChanges initChanges(State.ItemState source, State.ItemState target) {
            // Every comparison reports no change, whatever the source and target states are.
            return new State.ItemChanges(source, target) {
                @Override
                public final boolean hasChanged() {
                    return false;
                }
            };
        }
    }
}
