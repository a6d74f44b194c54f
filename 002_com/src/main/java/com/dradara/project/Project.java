/*
 * Runtime handle for one project file. It takes the title and directory from the file path and
 * opens each per-project database lazily, through a SQLite connector on that same file. The source
 * tree root is built on first request, and a root folder record is inserted if the database has
 * none. Devices are then registered for the source types found in the tree, settings are built
 * once from global defaults that can be replaced beforehand, and sources come through a
 * load-on-miss cache. openProject is the entry point: it returns null for files that are missing
 * or fail database initialization, and throws for the unsupported format.
 */
package com.dradara.project;

import com.dradara.project.devices.DeviceManager;
import com.dradara.project.devices.ProjectDevices;
import com.dradara.project.devices.ProjectSettings;
import com.dradara.project.devices.SettingsDefaults;
import com.dradara.geoimport.SensorRequestHandler;
import com.dradara.geoimport.ImportListener;
import com.dradara.track.image.RendererRegistry;
import com.dradara.sensor.CameraStats;
import com.dradara.sensor.Device;
import com.dradara.sensor.RootFolderSource;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.db.DeviceDb;
import com.dradara.sensor.db.MixelProvider;
import com.dradara.sensor.db.RenderLogDb;
import com.dradara.sensor.db.SettingsDbProvider;
import com.dradara.sensor.db.SourceDb;
import com.dradara.sensor.db.SourceDeviceLinks;
import com.dradara.sensor.db.SourceImageProvider;
import com.dradara.sensor.db.ThumbnailDb;
import com.dradara.sensor.db.TimelineDatabase;
import com.dradara.sensor.db.VideoSourceDb;
import com.dradara.desktop.db.DbSetupProvider;
import com.dradara.desktop.db.SqliteConnector;
import com.dradara.project.model.Source;
import com.dradara.model.cache.ModelCache;
import com.dradara.sdk.IProject;
import com.dradara.sdk.ISource;
import com.dradara.sdk.SourceType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cydebex.text.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project root (runtime).
 */
public class Project implements IProject {
    protected static final Logger LOG = LoggerFactory.getLogger(Project.class);

    /**
     * Name of the folder that getCacheDirectory resolves inside the project's directory.
     */
    public static final String CACHE_DIR_NAME = ".cache";

    // Размер Full HD.
    public static final int FULL_HD_WIDTH = 1920;
    public static final int FULL_HD_HEIGHT = 1080;
    // Предельный размер 2048×2048.
    public static final int MAX_2K_WIDTH = 2048;
    public static final int MAX_2K_HEIGHT = 2048;

    public static final String APP_NAME = "Dradara";
    public static final String PROJECT_FOLDER_NAME = "project";
    public static final String PROJECT_EXTENSION_NAME = "vtproj";
    public static final String PROJECT_SHORT_EXTENSION = "vttp";

    /**
     * Computed once at class load from the user.home system property, e.g. a home of /home/user
     * gives /home/user/Dradara.
     */
    public static final String DEFAULT_ROOT_PATH = Path.of(System.getProperty("user.home"), APP_NAME)
            .toString();

    // ================== Database (lazy) ==================
    private SettingsDbProvider settingDb;
    private SourceDb sourceDb;

    private ThumbnailDb thumbnailDb;

    private MixelProvider mixelModelDb;

    private RenderLogDb renderLogDb;

    private TimelineDatabase timelineDb;

    private DeviceDb deviceDb;
    private DeviceManager deviceManager;
    private SourceDeviceLinks sourceDeviceLinkDb;
    /**
     * Одно устройство {@link Device} на каждый {@link SourceType}, создаётся лениво.
     */
    private final Map<SourceType, Device> sourceDeviceByType = new HashMap<>();

    // ================== Settings ==================

    private ProjectSettings settings;

    // ================== Runtime ==================

    private final String projectPath;
    private final Path projectFile;
    private final Path projectDirectory;

    private final String title;

    // ================== Layout/Thumbnails ==================
    private final RendererRegistry thumbnailRenderers = new RendererRegistry();

    // ================== Geolocation (GPX import) ==================
    private SensorRequestHandler geoZoomQueue = SensorRequestHandler.NOOP;

    // ================== Import listener ==================
    /**
     * Слушатель импорта источников.
     */
    private ImportListener sourceImportListener;

    /**
     * Wrapper around the stored root folder, assigned only by getRoot; refreshSourceDevices walks
     * it, so it must be set before that call.
     */
    private RootFolderSource root;

    /**
     * Created on the first call to getSourceCache; after that, cache misses load records from
     * getSourceDb.
     */
    private ModelCache<Source> sourceCache;

    /**
     * Глобальные дефолты настроек — передаются в {@link ProjectSettings}
     * при его создании.
     */
    private SettingsDefaults settingsGlobal = SettingsDefaults.DEFAULTS;

    /**
     * Only a trailing ".vtproj" is stripped for the title, so /data/Trip.vtproj gives title Trip
     * and directory /data, while Trip.vttp keeps its full name as the title; a bare file name with
     * no parent leaves projectDirectory null.
     */
    private Project(Path pathToProjectFile) {
        this.projectFile = pathToProjectFile;
        projectDirectory = projectFile.getParent();

        var filename = new File(pathToProjectFile.toString()).getName();
        var extension = getProjectExtension();
        if (filename.endsWith(extension)) {
            filename = filename.substring(0, filename.length() - extension.length());
        }
        title = filename;
        this.projectPath = pathToProjectFile.toString();
    }

    public Project(String project) {
        this(Path.of(project));
    }

    /**
     * Joins directory, name and ".vtproj", e.g. (/data, Trip) gives /data/Trip.vtproj.
     */
    private Project(Path projectDirectory, String projectName) {
        this(projectDirectory.resolve(projectName + getProjectExtension()));
    }

    public Path getDirectory() {
        return projectDirectory;
    }

    public Path getFile() {
        return projectFile;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Подключение к базе проекта по абсолютному пути файла проекта.
     */
    public final SqliteConnector getDbPath() {
        // A new connector is built on each call, and every lazy database accessor below opens it
        // on the project file's absolute path, so all of them share that one file.
        File file = new File(projectPath);
        String path = file.getAbsolutePath();

        return new SqliteConnector(path);
    }

    /**
     * Проверка проекта на валидность.
     */
    public final boolean validate() {
        // The result comes only from DbSetupProvider.initDatabase on the project file; openProject
        // discards the project when this returns false.
        var file = getDbPath();
        if (file == null) {
            return false;
        }

        return new DbSetupProvider(file).initDatabase();
    }

    // ========== SOURCE DB ==========

    public SourceDb getSourceDb() {
        // Created once and reused; getVideoSourceDb, getImageSourceDb, getRoot and the source
        // cache all go through this instance.
        if (sourceDb != null) {
            return sourceDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        sourceDb = new SourceDb(dbc);
        return sourceDb;
    }

    public VideoSourceDb getVideoSourceDb() {
        return getSourceDb().getVideoSourceDb();
    }

    public SourceImageProvider getImageSourceDb() {
        return getSourceDb().getImageSourceDb();
    }

    @Override
    public synchronized RootFolderSource getRoot() {
        if (root != null) {
            return root;
        }
        // When no root is stored, an empty one is inserted and then read back, so the wrapper
        // holds the record as the database returns it rather than the unsaved object.
        var raw = (com.dradara.project.model.RootFolderSource) getSourceDb().getRootFolder();
        if (raw == null) {
            var nraw = new com.dradara.project.model.RootFolderSource();
            getSourceDb().insert(nraw);
            raw = (com.dradara.project.model.RootFolderSource) getSourceDb().getRootFolder();
        }
        // root is assigned before refreshSourceDevices, which walks it; the method is
        // synchronized, so two concurrent first calls still build only one root.
        root = new RootFolderSource(this, raw);
        LOG.info("Initialize root: {}", raw);

        // Синглтоны устройств per source-type для уже существующих импортов.
        refreshSourceDevices();

        return root;
    }

    /**
     * Регистрирует в {@link DeviceManager} устройства для всех типов источников
     * (кроме папок), встречающихся в дереве проекта.
     */
    private void refreshSourceDevices() {
        // Types are gathered into a set first so that each is passed to ensureSystemDevice once,
        // e.g. three video sources and one image source give two calls; folders and sources
        // without a type are skipped.
        Set<SourceType> types = new HashSet<>();
        for (var child : root.getChildsRecurse()) {
            var type = child.getType();
            if (type != null && type != SourceType.FOLDER) {
                types.add(type);
            }
        }
        for (var type : types) {
            getDeviceManager().ensureSystemDevice(type, null);
        }
    }

    public final SourceNode getChildById(long sourceId) {
        // Searches the whole tree from the root, building the root first if it is not cached yet.
        return getRoot().findById(sourceId);
    }

    private ModelCache<Source> getSourceCache() {
        if (sourceCache != null) {
            return sourceCache;
        }
        // Anonymous cache: a miss on get loads the source by key, and getFresh reloads an existing
        // item; both go to the source database.
        sourceCache = new ModelCache<>() {
            @Override
            protected final Source load(Long key) {
                return getSourceDb().loadSource(key);
            }

            @Override
            protected final Source loadFresh(Source item) {
                return getSourceDb().reloadSource(item);
            }
        };
        return sourceCache;
    }

    public final String getProjectPathString() {
        return projectPath;
    }

    public final File getProjectFile() {
        return new File(projectPath);
    }

    public final String getProjectDirectoryPath() {
        File dir = getProjectFile();
        // Unlike getDirectory, this path is absolute: a relative project path is resolved against
        // the working directory.
        return new File(dir.getParent()).getAbsolutePath();
    }

    public File getCacheDirectory() {
        return new File(getProjectDirectoryPath(), CACHE_DIR_NAME);
    }

    /**
     * File.toURI makes the path absolute, so a relative project path still yields a full file URI.
     */
    public URI getURI() {
        return getProjectFile().toURI();
    }

    /**
     * mkdir creates only the last level, so the project directory must already exist; the result
     * comes from isDirectory, so a plain file with the same name gives false.
     */
    private boolean ensureCacheDirectory() {
        var dir = getCacheDirectory();
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir.isDirectory();
    }

    private File getFolderFile(Source source) {
        var dirFile = new File(getProjectDirectoryPath());

        // An empty folder attribute leaves the project directory itself; otherwise the folder is
        // resolved beneath it.
        var folder = source.getFolderAttr().get();
        if (!TextUtils.isEmpty(folder)) {
            dirFile = new File(dirFile, folder);
        }

        return dirFile;
    }

    public final File getSourceFile(Source source) {
        var dirFile = new File(getProjectDirectoryPath());
        return new File(dirFile, source.getRelativePath());
    }

    // ================== Cache ==================
    public final void clearSourceCache() {
        getSourceCache().clear();
    }

    @SuppressWarnings("unused")
    private void evictSource(Source source) {
        // Removes the entry stored under the source's local id, so the next get with that key
        // loads it again.
        getSourceCache().evict(source.attrId().getLocalId());
    }

    @SuppressWarnings("unused")
    private Source fetchSourceFromDb(Source item) {
        return getSourceCache().getFresh(item);
    }

    @SuppressWarnings("unused")
    private Source fetchSourceFromCache(Source item) {
        return getSourceCache().getFresh(item);
    }

    public final Source getSourceById(Long projectIndex) {
        // Null and ids below 1 bypass the cache and return null, e.g. 0 returns null without any
        // database read.
        return ((projectIndex == null) || (projectIndex < 1)) ? null : getSourceCache().get(projectIndex);
    }

    /**
     * Установить глобальные дефолты настроек проекта ({@code null} — стандартные).
     *
     * <p>Важно: вызывать ДО первого обращения к {@link #getSettings()},
     * иначе выбрасывается {@link IllegalStateException}.
     */
    public void setSettingsGlobal(SettingsDefaults g) {
        // getSettings passes the defaults only when it builds ProjectSettings, so once that object
        // exists the defaults can no longer be swapped in here.
        if (this.settings != null) {
            throw new IllegalStateException(
                    "ProjectSettings уже инициализированы — setSettingsGlobal() нужно вызывать ДО getSettings()");
        }
        this.settingsGlobal = (g != null) ? g : SettingsDefaults.DEFAULTS;
    }

    public SettingsDefaults getSettingsGlobal() {
        return settingsGlobal;
    }

    /**
     * Настройки проекта — создаются лениво с дефолтами из {@link #settingsGlobal}.
     */
    public ProjectSettings getSettings() {
        if (settings != null) {
            return settings;
        }
        // Built on the first call with the defaults current at that moment; later calls return the
        // same object.
        settings = new ProjectSettings(this, settingsGlobal);
        return settings;
    }

    // ================== Layout/Thumbnails ==================

    public RendererRegistry getThumbnailRenderers() {
        return thumbnailRenderers;
    }

    // ================== Geolocation (GPX import) ==================

    /**
     * Текущая очередь GPX; {@link SensorRequestHandler#NOOP}, если не задана.
     */
    public SensorRequestHandler getGeoZoomQueue() {
        return geoZoomQueue;
    }

    /**
     * Устанавливает очередь GPX; {@code null} заменяется на {@link SensorRequestHandler#NOOP}.
     */
    public void setGeoZoomQueue(SensorRequestHandler queue) {
        this.geoZoomQueue = (queue != null) ? queue : SensorRequestHandler.NOOP;
    }

    // ================== Import listener ==================

    /**
     * Устанавливает listener импорта медиа (см. {@link ImportListener}).
     * Перезаписывает предыдущий.
     */
    public void setSourceImportListener(ImportListener listener) {
        this.sourceImportListener = listener;
    }

    /** Уведомляет listener об импортированном источнике, если оба не {@code null}. */
    public final void notifySourceImported(CameraStats item) {
        // The field is read once into a local, so the null check and the call use the same
        // listener even if it is replaced in between.
        var l = sourceImportListener;
        if (l == null || item == null) {
            return;
        }
        l.onSourceImported(item);
    }

    // ================== Database accessors ==================

    public SettingsDbProvider getSettingDb() {
        // Same lazy pattern as getSourceDb, and the same for each accessor below: one instance per
        // project, built on the first call with a fresh connector on the project file.
        if (settingDb != null) {
            return settingDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        settingDb = new SettingsDbProvider(dbc);
        return settingDb;
    }

    public ThumbnailDb getThumbnailDb() {
        if (thumbnailDb != null) {
            return thumbnailDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        thumbnailDb = new ThumbnailDb(dbc);
        return thumbnailDb;
    }

    public MixelProvider getMixelModelDb() {
        if (mixelModelDb != null) {
            return mixelModelDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        mixelModelDb = new MixelProvider(dbc);
        return mixelModelDb;
    }

    public RenderLogDb getRenderLogDb() {
        if (renderLogDb != null) {
            return renderLogDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        renderLogDb = new RenderLogDb(dbc);
        return renderLogDb;
    }

    /**
     * Таймлайн-база проекта.
     */
    public TimelineDatabase getTimelineDb() {
        if (timelineDb != null) {
            return timelineDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        timelineDb = new TimelineDatabase(dbc);
        return timelineDb;
    }

    /**
     * База устройств проекта ({@link Device}).
     */
    public DeviceDb getDeviceDb() {
        if (deviceDb != null) {
            return deviceDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        deviceDb = new DeviceDb(dbc);
        return deviceDb;
    }

    /**
     * Связи источник↔устройство.
     */
    public SourceDeviceLinks getSourceDeviceLinkDb() {
        if (sourceDeviceLinkDb != null) {
            return sourceDeviceLinkDb;
        }
        var dbc = getDbPath();
        if (dbc == null) {
            return null;
        }
        sourceDeviceLinkDb = new SourceDeviceLinks(dbc);
        return sourceDeviceLinkDb;
    }

    /**
     * Менеджер устройств проекта (см. {@link DeviceManager}), создаётся лениво.
     */
    public synchronized DeviceManager getDeviceManager() {
        if (deviceManager == null) {
            // Synchronized so that concurrent callers share one manager; this includes getRoot,
            // which reaches it through refreshSourceDevices on the same monitor.
            deviceManager = new DeviceManager(this);
        }
        return deviceManager;
    }

    public ProjectDevices getDeviceProfileFacade() {
        // A new facade is returned on each call, unlike the cached manager.
        return new ProjectDevices(this);
    }

    /**
     * Текущая session-эпоха устройств проекта. Делегирует вызов в {@link DeviceManager}.
     */
    public long getDevicesSession() {
        return getDeviceManager().getDevicesSession();
    }

    /**
     * Возвращает устройства менеджера с заданным {@link SourceType}.
     *
     * @param type тип медиа
     */
    private List<Device> getSourceDevicesByType(SourceType type) {
        // Filters the manager's full device list by exact type match into a new list, which is
        // empty when nothing matches.
        List<Device> devices = new ArrayList<>();
        for (var device : getDeviceManager().getDevices()) {
            if (device.getSourceType().get() == type) {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Возвращает устройство для указанного {@link SourceType}. Если его ещё нет —
     * создаётся (часовой пояс UTC) и запоминается.
     */
    public final Device getSourceDeviceForType(SourceType type) {
        // Kept in this class's own map, apart from DeviceManager, so these devices are not the
        // ones registered by refreshSourceDevices; each type gets one device with time zone UTC,
        // reused on later calls.
        var device = sourceDeviceByType.get(type);
        if (device != null) {
            return device;
        }
        device = new Device("UTC", type);
        sourceDeviceByType.put(type, device);
        return device;
    }

    /**
     * Помечает все узлы дерева проекта как обновлённые и обновляет
     * session-токен в {@link DeviceManager}.
     */
    public final void refreshProjectState() {
        // getRoot builds the root if needed, so on a fresh project this call also registers
        // devices before the nodes are reset.
        var root = getRoot();
        if (root == null) {
            return;
        }
        for (var item : root.getChildsRecurse()) {
            // the device is looked up again, as a link may have changed
            item.getDateTime().clearDevice();
            item.getDateTime().updateSession();
        }
        // Every node is reset first, and the manager's session is advanced last.
        getDeviceManager().updateSession();
    }

    // ================== Static / Open ==================

    private static String getProjectExtension() {
        // Returns ".vtproj"; PROJECT_SHORT_EXTENSION plays no part in stripping titles or building
        // paths here.
        return "." + PROJECT_EXTENSION_NAME;
    }

    /**
     * Construct human-readable title from project file URI.
     */
    @SuppressWarnings("unused")
    private static String getProjectTitleFromUri(URI fileUri) {
        // Null gives "No URI", and a path of "/" splits into no parts and gives "No name";
        // otherwise the last segment loses ".vtproj" and gets its parent as a prefix, e.g.
        // /data/trips/Rome.vtproj gives trips-Rome, while a single-segment path gives just the
        // name.
        if (fileUri == null) {
            return "No URI";
        }

        String[] uriArr = fileUri.getPath().split("/");
        if (uriArr.length == 0) {
            return "No name";
        }

        String fileName = uriArr[uriArr.length - 1];
        String extension = getProjectExtension();

        if (fileName.endsWith(extension)) {
            fileName = fileName.substring(0, fileName.length() - extension.length());
        }
        if (uriArr.length == 1) {
            return fileName;
        }

        String folderName = uriArr[uriArr.length - 2];

        return folderName + "-" + fileName;
    }

    public static Project openProject(URI fileUri) {

        if (fileUri == null) {
            return null;
        }
        // Paths.get needs an absolute URI whose scheme has an installed file system provider, and
        // throws rather than returning null if it does not.
        java.nio.file.Path projectFile = Paths.get(fileUri);
        if (!Files.exists(projectFile)) {
            return null;
        }

        // The check ignores case, so Old.VTKPROJ also throws, and it runs before any database is
        // touched.
        final String lower = projectFile.getFileName().toString().toLowerCase();
        if (lower.endsWith(".vtkproj")) {
            throw new UnsupportedProjectFormatException(projectFile);
        }

        // Built from the path string, so title and directory follow the constructor's rules;
        // validate then initializes the database, and null is returned if that fails.
        var project = new Project(projectFile.toString());

        if (!project.validate()) {
            return null;
        }

        return project;
    }

    public static Project openProject(String fileUri) {
        // Null, empty input and strings that are not valid URI syntax return null; a valid string
        // such as file:/data/Trip.vtproj goes on to the URI overload.
        if (TextUtils.isEmpty(fileUri)) {
            return null;
        }

        URI uri = null;

        try {
            uri = new URI(fileUri);
        } catch (URISyntaxException ex) {
            return null;
        }

        return openProject(uri);
    }

    @Override
    public ISource find(long id) {
        // Goes through getChildById, so the first lookup also builds the source tree.
        return getChildById(id);
    }
}
