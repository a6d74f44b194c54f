/*
 * Keeps an in-memory list of devices that is filled from the project's device database on first
 * use, and writes each create, save or delete back to that database. Links between sources and
 * devices live in the project's link table, keyed by source id and source type, and every link
 * change asks the project to refresh its state. Source id zero marks the type-wide default link
 * that ensureSystemDevice creates and that linkSourceWithType refuses to reuse for explicit links.
 * Devices can be scored against a source's metadata text, and exported to or imported from a JSON
 * document with a "devices" array, which is also how the global profile file is read and written.
 */
package com.dradara.project.devices;

import com.dradara.gpx.MetadataReader;
import com.dradara.project.Project;
import com.dradara.desktop.model.DeviceModel;
import com.dradara.sdk.SourceType;
import com.dradara.sensor.Device;
import com.dradara.sensor.DeviceList;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.StringListState;
import com.dradara.sensor.db.DeviceDb;
import com.dradara.sensor.db.SourceDeviceLinks;
import com.dradara.model.attr.SourceCategoryAttr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeCallback;
import org.cydebex.core.state.StateContainer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Управление каталогом устройств, привязкой источников и глобальным профилем.
 * Устройства хранятся в памяти ({@link DeviceList}) и в БД ({@link DeviceDb}).
 */
public class DeviceManager extends ProjectComponent {

    private static final Logger LOG4 = LoggerFactory.getLogger(DeviceManager.class);

    /**
     * State container whose item state carries no data and whose changes always report hasChanged
     * false; here it supplies the session value that getDevicesSession reads and updateSession
     * renews.
     */
    public static final class SessionState extends StateContainer {
        private SessionState() {
        }

        @Override
        protected State.ItemState initState() {
            return new State.ItemState() {
            };
        }

        @Override
        protected State.ItemChanges initChanges(State.ItemState before, State.ItemState current) {
            return new State.ItemChanges(before, current) {
                @Override
                public boolean hasChanged() {
                    return false;
                }
            };
        }
    }

    private final SessionState session = new SessionState();

    /**
     * Bound to the session container; rows are added by ensureLoaded, createDevice and importJson,
     * and removed only by deleteDevice.
     */
    private final DeviceList devices = new DeviceList(session);

    /**
     * Set once the database rows have been copied into devices; it is read and written only inside
     * the synchronized ensureLoaded.
     */
    private boolean loaded;

    /**
     * A single shared instance, so attachCallback can remove and re-add the same reference and a
     * device never holds it twice.
     */
    private final StateChangeCallback stateCallback = event -> {
        // Изменения устройства дополнительно не обрабатываются.
        event.getTarget();
    };

    public DeviceManager(Project project) {
        super(project);
    }


    /**
     * Returns the live list itself, not a copy, after loading it on the first call.
     */
    public DeviceList getDevices() {
        ensureLoaded();
        return devices;
    }

    /** Идентификатор текущей сессии списка устройств. */
    public long getDevicesSession() {
        ensureLoaded();
        return session.getSession();
    }

    public final void updateSession() {
        ensureLoaded();
        session.updateSession();
    }

    // ── Find ─────────────────────────────────────────────

    public final Device findDeviceByLocalId(long localId) {
        // Linear scan over the loaded devices that returns the first one with this local id, or
        // null when none matches.
        ensureLoaded();
        for (Device d : devices) {
            if (d.getLocalId() == localId) return d;
        }
        return null;
    }

    // ── CRUD ──────────────────────────────────────────────

    /** Создаёт новое устройство и сразу сохраняет в БД. */
    public final Device createDevice(String title, SourceType sourceType) {
        if (title == null || title.isEmpty()) {
            throw new IllegalArgumentException("Device title is required");
        }
        if (sourceType == null) {
            throw new IllegalArgumentException("Device sourceType is required");
        }
        ensureLoaded();

        // The device is written into a fresh record and saved before it joins the list, because
        // its local and global ids are known only after the save, and saveDevice and deleteDevice
        // later look it up by local id.
        Device device = new Device(title, sourceType);
        DeviceModel record = new DeviceModel();
        device.writeTo(record);
        getDeviceDb().save(record);
        // Обновляем localId/globalId из сохранённой записи
        device.setLocalId(record.attrId().getLocalId());
        device.setGlobalId(record.attrId().getGlobalId());
        attachCallback(device);
        devices.add(device);
        return device;
    }

    /** Сохраняет в БД устройство, уже имеющее запись в БД. */
    public final void saveDevice(Device device) {
        // An unsaved device has no row to look up, so it is rejected here rather than silently
        // inserted.
        if (device.isNew()) {
            throw new IllegalStateException("Device is not yet persisted: " + device);
        }
        // If the row has vanished from the database, a fresh DeviceModel is filled and saved in
        // its place.
        DeviceModel record = getDeviceDb().findById(device.getLocalId());
        if (record == null) {
            record = new DeviceModel();
        }
        device.writeTo(record);
        getDeviceDb().save(record);
    }

    /** Удаляет устройство, его привязки к источникам и запись из БД. */
    public final void deleteDevice(Device device) {
        // An unsaved device has no row and no links, so it is only dropped from the list and no
        // project refresh is requested.
        if (device.isNew()) {
            // не сохранённое устройство — только из RAM
            devices.remove(device);
            return;
        }
        long deviceId = device.getLocalId();
        // Links are removed before the device row, so no link is left pointing at a deleted id;
        // only then is the list updated and the project refreshed.
        getSourceDeviceLinkDb().unlinkDevice(deviceId);
        getDeviceDb().deleteById(deviceId);
        devices.remove(device);
        getProject().refreshProjectState();
    }

    // ── Связь источник → устройство ─────────────────

    /** Привязать устройство к источнику. */
    public final void linkSource(SourceNode source, Device device) {
        // The link type is taken from the source itself.
        linkSourceWithType(source, source.getType(), device);
    }

    /**
     * Привязать устройство к источнику, явно указав тип привязки.
     */
    public final void linkSourceWithType(SourceNode source, SourceType sourceType, Device device) {
        // Checks run in order (nulls, default link, persisted, matching type), and the link is
        // written only after all of them pass.
        if (source == null || sourceType == null || device == null) {
            throw new IllegalArgumentException("source / sourceType / device must not be null");
        }
        // findDeviceId with source id 0 gives the device tied to this type's default link;
        // wrapping in Long.valueOf(...).equals makes a null result mean no match. Example: if
        // ensureSystemDevice linked device 7 for GPX, linking device 7 explicitly to any GPX
        // source throws here.
        if (Long.valueOf(device.getLocalId()).equals(getSourceDeviceLinkDb().findDeviceId(0, sourceType))) {
            throw new IllegalStateException("Системный профиль не может быть привязан явно: " + device);
        }
        if (device.isNew()) {
            throw new IllegalStateException("Device is not persisted: " + device);
        }
        // Types must be identical; for example an IMAGE device passed with a VIDEO link type
        // throws IllegalArgumentException.
        SourceType devType = device.getSourceType().get();
        if (devType != sourceType) {
            throw new IllegalArgumentException(
                    "Device type " + devType + " не совпадает с типом " + sourceType);
        }
        getSourceDeviceLinkDb().linkSourceToDevice(((ProjectItem) source).getId(), sourceType, device.getLocalId());
        getProject().refreshProjectState();
    }

    /** Удалить привязку источник → устройство. */
    private void unlinkSource(SourceNode source) {
        unlinkSourceOfType(source, source.getType());
    }

    /** Удалить привязку для конкретного типа привязки (как {@link #linkSourceWithType}). */
    public final void unlinkSourceOfType(SourceNode source, SourceType sourceType) {
        // Null arguments are ignored without error, unlike in linkSourceWithType.
        if (source == null || sourceType == null) {
            return;
        }
        getSourceDeviceLinkDb().unlinkSource(((ProjectItem) source).getId(), sourceType);
        getProject().refreshProjectState();
    }

    // ── Авто-создание устройства «Системный» ──────────

    /**
     * Создать устройство заданного типа и привязать его к типу, если для этого типа
     * ещё нет привязок.
     *
     * @param type             тип источника, для которого создаётся устройство
     * @param uniqueTitle      желаемое название устройства; если пусто — берётся название по умолчанию
     * @return созданное устройство или {@code null}, если привязка для типа уже есть
     */
    public final Device ensureSystemDevice(SourceType type, String uniqueTitle) {
        String title = uniqueTitle;
        // defaultDeviceTitle accepts null, so computing the fallback before the type check cannot
        // throw.
        String defTitle = defaultDeviceTitle(type);
        if (type == null ) {
            throw new IllegalArgumentException("type must not be null");
        }
        ensureLoaded();
        new SystemLink();

        // Если уже есть привязки для данного типа — ничего не создаём.
        if (getSourceDeviceLinkDb().hasAnyLinkOfType(type)) {
            return null;
        }

        // Иначе — создаём одно устройство.
        if (title == null || title.isBlank()) {
            title = !defTitle.isBlank() ? defTitle : "Устройство";
        }else{
            title = title.trim();
        }
        Device newDevice = createDevice(title, type);
        // Source id 0 marks the type-wide default link that linkSourceWithType later checks
        // against.
        getSourceDeviceLinkDb().linkSourceToDevice(0, type, newDevice.getLocalId());
        getProject().refreshProjectState();
        return newDevice;
    }

    /** Читаемое имя устройства «Системный» по умолчанию для типа источника. */
    public static String defaultDeviceTitle(SourceType type) {
        // Null and every type not listed below share the same generic name.
        if (type == null) {
            return "Устройство";
        }
        return switch (type) {
            case VIDEO -> "\uD83C\uDFAC Видео";
            case GPX -> "\uD83D\uDEF0 GPS-трекер";
            case TELEMIGER -> "\uD83D\uDCE1 Телеметрия";
            case IMAGE -> "\uD83D\uDDBC Фотокамера";
            case FOLDER -> "\uD83D\uDCC1 Папка";
            default -> "Устройство";
        };
    }

    // ── Автоматическое сопоставление ────────────────────

    /** Найти устройства, совпадающие с источником по метаданным. */
    public final List<DeviceMatch> findMatchingDevices(SourceNode node) {
        // The device list is loaded even when the node turns out to be null or untyped.
        ensureLoaded();
        List<DeviceMatch> result = new ArrayList<>();
        if (node == null || node.getType() == null) {
            return result;
        }

        var reader = new MetadataReader();
        var tags = reader.readMetadata(node);
        // Matching works on one flattened metadata string under the key "_flat"; without it no
        // device can be scored and the result stays empty.
        String metaText = (String) tags.get("_flat");
        if (metaText == null || metaText.isEmpty()) {
            return result;
        }

        // The node type is converted to a SourceType through its category name, then compared by
        // identity with each device's type, so devices of other types are skipped.
        SourceType sourceType = SourceCategoryAttr.typeOf(SourceCategoryAttr.nameOf(node.getType()));
        for (Device device : devices) {
            if (device.getSourceType().get() != sourceType) {
                continue;
            }
            // The score counts distinct hints found case-insensitively in the metadata text.
            // Example: hints "abc" and "xyz" with text containing only "ABC" give score 1; devices
            // scoring 0 are left out.
            int score = 0;
            for (String hint : device.getMatchHints().get()) {
                if (reader.containsIgnoreCase(metaText, hint)) {
                    score++;
                }
            }
            if (score > 0) {
                result.add(new DeviceMatch(device, score));
            }
        }
        // Highest score first; List.sort is stable, so devices with equal scores keep their list
        // order.
        result.sort(Comparator.comparingInt(DeviceMatch::getScore).reversed());
        return result;
    }

    // ── Импорт / экспорт ────────────────────────────

    /** Экспорт devices в JSON. */
    public final String exportJson() {
        // Each device is serialized through a fresh DeviceModel, so entries have the same shape as
        // database records; the output is indented by 2 spaces.
        ensureLoaded();
        JSONArray devArr = new JSONArray();
        for (Device d : devices) {
            DeviceModel r = new DeviceModel();
            d.writeTo(r);
            devArr.put(r.toJson());
        }
        JSONObject root = new JSONObject();
        root.put("devices", devArr);
        return root.toString(2);
    }

    /** Импорт devices из JSON. */
    public final void importJson(String jsonText, MergeMode mode) {
        // Null or empty text is a no-op and a null mode means MERGE_KEEP; malformed JSON throws
        // from the JSONObject constructor before the database is loaded.
        if (jsonText == null || jsonText.isEmpty()) {
            return;
        }
        MergeMode actualMode = mode != null ? mode : MergeMode.MERGE_KEEP;
        JSONObject root = new JSONObject(jsonText);
        if (!root.has("devices")) {
            return;
        }
        JSONArray devArr = root.getJSONArray("devices");
        ensureLoaded();

        if (actualMode == MergeMode.REPLACE) {
            // Devices are copied into a separate list first because deleteDevice removes from
            // devices while the loop runs; REPLACE also deletes their links and database rows.
            List<Device> toRemove = new ArrayList<>();
            for (Device d : devices) {
                toRemove.add(d);
            }
            for (Device d : toRemove) {
                deleteDevice(d);
            }
        }

        for (int i = 0; i < devArr.length(); i++) {
            JSONObject devObj = devArr.getJSONObject(i);
            DeviceModel r = new DeviceModel();
            r.fromJson(devObj);
            String title = r.getTitleAttr().get();
            String sourceTypeStr = r.getSourceTypeAttr().get();
            // Entries lacking a title or source type are skipped without error.
            if (title == null || title.isEmpty() || sourceTypeStr == null || sourceTypeStr.isEmpty()) {
                continue;
            }
            // Matching uses the exact title and source type. Under REPLACE the list is empty at
            // first, so duplicates within the JSON itself collapse: the first entry is created and
            // later ones with the same title and type are skipped.
            Device existing = findDeviceByTitle(title, sourceTypeStr);
            if (existing == null) {
                // Only title, type, time zone, offset and match hints are taken from the entry; a
                // null offset becomes 0.
                Device newDev = new Device(title, SourceCategoryAttr.typeOf(sourceTypeStr));
                newDev.getSetupTime().setZoneAndOffset(r.getTzidAttr().get(), r.getOffsetAttr().getZeroIfNull().intValue());
                // Match hints are applied only when the entry has them, so a missing field leaves
                // the device's hints as they are.
                if (!r.getMatchHintsAttr().isNull()) {
                    newDev.getMatchHints().set(StringListState.parseList(r.getMatchHintsAttr().get()));
                }
                DeviceModel savedR = new DeviceModel();
                newDev.writeTo(savedR);
                getDeviceDb().save(savedR);
                // The local id from the saved record is copied back so the device can later be
                // saved or deleted by id.
                newDev.setLocalId(savedR.attrId().getLocalId());
                attachCallback(newDev);
                devices.add(newDev);
            } else if (actualMode == MergeMode.MERGE_OVERWRITE) {
                // Only MERGE_OVERWRITE changes a matched device; MERGE_KEEP and REPLACE leave it
                // as is. The changes are then persisted through syncDevice.
                existing.getSetupTime().setZoneAndOffset(r.getTzidAttr().get(), r.getOffsetAttr().getZeroIfNull().intValue());
                if (!r.getMatchHintsAttr().isNull()) {
                    existing.getMatchHints().set(StringListState.parseList(r.getMatchHintsAttr().get()));
                }
                syncDevice(existing);
            }
        }
    }

    // ── Глобальный профиль ──────────────────────────

    /** Путь к глобальному профилю из глобальных настроек. */
    public Path getGlobalProfilePath() {
        // An unset or empty setting yields null, which callers treat as not configured.
        String raw = getProject().getSettingsGlobal().getDevicesGlobalProfilePath();
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        return Paths.get(raw);
    }

    /** Загрузить глобальный профиль (MERGE_KEEP). */
    public final void loadGlobalProfile() {
        loadGlobalProfileWith(MergeMode.MERGE_KEEP);
    }

    private void loadGlobalProfileWith(MergeMode mode) {
        Path profile = getGlobalProfilePath();
        // A missing path or file is logged at info level and ignored.
        if (profile == null || !Files.exists(profile)) {
            LOG4.info("Global devices profile is not configured or missing: {}", profile);
            return;
        }
        try {
            // The file is decoded as UTF-8; read errors are logged, while JSON parse errors are
            // unchecked and propagate to the caller.
            String text = new String(Files.readAllBytes(profile), StandardCharsets.UTF_8);
            importJson(text, mode);
        } catch (IOException e) {
            LOG4.warn("Failed to read global devices profile {}: {}", profile, e.toString());
        }
    }

    /** Сохранить текущие devices в глобальный профиль. */
    public final void saveGlobalProfile() {
        Path profile = getGlobalProfilePath();
        if (profile == null) {
            LOG4.info("Global devices profile path is not configured — skip save");
            return;
        }
        try {
            Path parent = profile.getParent();
            // Missing parent directories are created first so that the write does not fail on a
            // fresh path.
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }
            // Overwrites the whole file with the full current export.
            Files.write(profile, exportJson().getBytes(StandardCharsets.UTF_8));
            LOG4.info("Saved {} device(s) to global profile {}", devices.size(), profile);
        } catch (IOException e) {
            LOG4.warn("Failed to save global devices profile {}: {}", profile, e.toString());
        }
    }

    // ── Вспомогательные ────────────────────────────

    private Device findDeviceByTitle(String title, String sourceTypeStr) {
        // Title comparison is exact and case-sensitive.
        SourceType st = SourceCategoryAttr.typeOf(sourceTypeStr);
        for (Device d : devices) {
            if (title.equals(d.getTitle().get()) && d.getSourceType().get() == st) {
                return d;
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first callers copy the database rows only once; most public
     * methods call it before touching devices.
     */
    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        for (DeviceModel record : getDeviceDb().getList()) {
            Device device = new Device();
            device.readFrom(record);
            attachCallback(device);
            devices.add(device);
        }
        loaded = true;
        LOG4.info("DeviceManager loaded: {} device(s)", devices.size());
    }

    private void attachCallback(Device device) {
        // Removing before adding keeps exactly one registration even if a device passes through
        // here twice.
        device.removeStateChangeCallback(stateCallback);
        device.addStateChangeCallback(stateCallback);
    }

    /**
     * Same steps as saveDevice, but an unsaved device is skipped silently instead of throwing.
     */
    private void syncDevice(Device device) {
        if (device.isNew()) {
            return;
        }
        DeviceModel record = getDeviceDb().findById(device.getLocalId());
        if (record == null) {
            record = new DeviceModel();
        }
        device.writeTo(record);
        getDeviceDb().save(record);
    }

    private DeviceDb getDeviceDb() {
        return getProject().getDeviceDb();
    }

    private SourceDeviceLinks getSourceDeviceLinkDb() {
        return getProject().getSourceDeviceLinkDb();
    }

    // ── Inner types ─────────────────────────────────

    /** Нулевой идентификатор источника. */
    private static final class SystemLink {
        private static long sourceId() {
            return 0L;
        }
    }

    public enum MergeMode {
        /** Удалить все существующие устройства, потом загрузить из JSON. */
        REPLACE,
        /** Добавить новые устройства, существующие не трогать. */
        MERGE_KEEP,
        /** Дополнить недостающие и перезаписать совпавшие по названию+типу. */
        MERGE_OVERWRITE
    }
}
