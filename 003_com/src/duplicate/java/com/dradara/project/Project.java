/*
 * Project wraps one project file and the SQLite database at its absolute path, and builds each
 * store object on first use with a new SqliteConnector from getProjectUri. On first access the
 * root folder is read from the project store, or created there if missing. A default device is
 * then registered for each distinct non-null, non-folder type among the root's direct children.
 * MediaFile items are looked up through a ModelCache backed by the project store. Settings
 * defaults must be assigned before getSettingsManager first runs. The static open helpers check
 * that the file exists, reject .vtkproj files and keep only projects whose database setup
 * succeeds.
 */
package com.dradara.project;

import com.dradara.device.DeviceManager;
import com.dradara.device.DeviceService;
import com.dradara.device.ProjectSettings;
import com.dradara.device.SettingsDefaults;
import com.dradara.geoimport.ImportListener;
import com.dradara.geoimport.SensorRequestHandler;
import com.dradara.project.model.BaseSource;
import com.dradara.project.model.Device;
import com.dradara.core.project.model.FolderSource;
import com.dradara.project.model.ImportedSource;
import com.dradara.project.model.RootFolder;
import com.dradara.sensor.db.DeviceDao;
import com.dradara.sensor.db.ImageSourceProvider;
import com.dradara.sensor.db.MarkerStore;
import com.dradara.sensor.db.MixelProvider;
import com.dradara.sensor.db.RenderImageStore;
import com.dradara.sensor.db.SettingsProvider;
import com.dradara.sensor.db.SourceDeviceLinks;
import com.dradara.sensor.db.SourceRepository;
import com.dradara.sensor.db.ThumbnailTable;
import com.dradara.sensor.db.VideoSourceTable;
import com.dradara.desktop.db.DbSetupProvider;
import com.dradara.desktop.db.SqliteConnector;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.model.RootFolderSource;
import com.dradara.model.cache.ModelCache;
import com.dradara.a.b.preview.PreviewRegistry;
import com.dradara.sdk.IProject;
import com.dradara.sdk.IRootFolderSource;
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

import lombok.Getter;
import lombok.Setter;

import org.cydebex.text.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Основной класс проекта.
///
///
/// Отвечает за:
/// - структуру каталогов
/// - database (SQLite)
/// - управление исходниками
/// - корневую папку (root)
public class Project implements IProject {
    protected final static Logger log = LoggerFactory.getLogger(Project.class);

    /**
     * Name of the cache subfolder, resolved against the directory holding the project file by
     * getCacheDir and ensureCacheDir.
     */
    public static final String CACHE_DIR_NAME = ".cache";

    // *** Ширина по умолчанию для новых проектов
    public static final int DEFAULT_WIDTH = 1920;
    // *** Высота по умолчанию для новых проектов
    public static final int DEFAULT_HEIGHT = 1080;
    /// Максимальная ширина изображения
    public static final int MAX_IMAGE_WIDTH = 2048;
    /// Максимальная высота изображения
    public static final int MAX_IMAGE_HEIGHT = 2048;

    public static final String APP_NAME = "Dradara";
    public static final String PROJECT_FOLDER_NAME = "project";
    /**
     * Stored without the dot; the constructor and nameFromUri prepend one before stripping, so
     * "Film.vtproj" becomes the name "Film".
     */
    public static final String PROJECT_EXTENSION = "vtproj";
    public static final String SHORT_EXTENSION = "vttp";
    /**
     * Computed once at class load from the user.home system property, e.g. the home folder joined
     * with "Dradara".
     */
    public static final String DEFAULT_ROOT_PATH = Path.of(System.getProperty("user.home"), APP_NAME).toString();

    // *** Хранилище для таймлайна
    private SettingsProvider timelineStore;
    // *** Хранилище для проекта
    private SourceRepository projectStore;

    // *** Хранилище для эскизов
    private ThumbnailTable mediaStore;
    // *** Хранилище для эффектов
    private MixelProvider effectStore;

    // *** Хранилище для отрисованных изображений
    private RenderImageStore trackStore;
    // *** Хранилище для маркеров
    private MarkerStore markerStore;
    // *** Хранилище для ключевых изображений
    private DeviceDao keyframeStore;

    // *** Хранилище для устройств и их настроек
    private SourceDeviceLinks settingsStore;

    /// Помощник загрузчик исходников
    private DeviceManager sourceManager;
    // *** Настройки по типам исходников (SourceType → Device)
    private final Map<SourceType, Device> sourcesByType = new HashMap<>();

    /// Менеджер настроек для проекта
    private ProjectSettings settingsManager;
    /// Хаб слушателей событий preview
    @Getter
    private final PreviewRegistry listenerHub = new PreviewRegistry();
    /// Обработчик запросов face-данных при экспорте
    @Getter
    private SensorRequestHandler exportSettings = SensorRequestHandler.NOOP;

    /// Слушатель итогов импорта
    @Setter
    private ImportListener importListener;

    /**
     * Stays null until getItemCache first runs.
     */
    private ModelCache<MediaFile> itemCache;

    /**
     * Parent of the project file as computed in the constructor; Path.getParent gives null when
     * the path has no parent element.
     */
    public final Path getDirectory() {
        return projectDirectory;
    }

    /**
     * String form of projectFile; the connector and all File-based helpers are built from this
     * value.
     */
    private final String projectPath;
    /// Полный путь к файлу проекта
    /// Пример: C:\ProjectName\project\ProjectName.vtproj
    private final Path projectFile;
    /// Путь к каталогу проекта (где всё расположено)
    /// Пример: C:\ProjectName\project\
    private final Path projectDirectory;
    /// Название проекта (без расширения)
    /// Пример: ProjectName
    @Getter
    private final String projectName;

    // *** Корневая папка видимых исходников
    private RootFolder rootFolder;

    /// Общие настройки по умолчанию для новых проектов.
    private SettingsDefaults projectSettings = SettingsDefaults.DEFAULTS;

    /**
     * Derives directory, name and path string from the file path alone; nothing here touches the
     * disk or the database.
     */
    private Project(Path projectFile) {
        this.projectFile = projectFile;

        this.projectDirectory = this.projectFile.getParent();

        // File.getName takes the last path element; endsWith is case-sensitive, so "Film.VTPROJ"
        // keeps its full name as the project name.
        String name = new File(projectFile.toString()).getName();
        String ext = "." + PROJECT_EXTENSION;
        if (name.endsWith(ext)) {
            name = name.substring(0, name.length() - ext.length());
        }
        this.projectName = name;
        this.projectPath = projectFile.toString();
    }

    private Project(String path) {
        this(Path.of(path));
    }

    private Project(Path projectDirectory, String projectName) {
        // projectDirectory = C:\Proj\
        // projectName      = ProjName
        // result file      = C:\Proj\ProjName.vtproj
        this(projectDirectory.resolve(projectName + "." + PROJECT_EXTENSION));
    }

    private Path getProjectFilePath() {
        return projectFile;
    }

    /**
     * Builds a new connector on every call, so each store created below gets its own connector
     * instance; a relative project path is made absolute against the JVM working directory.
     */
    public final SqliteConnector getProjectUri() {
        File file = new File(projectPath);

        String path = file.getAbsolutePath();

        return new SqliteConnector(path);
    }

    /**
     * Valid means DbSetupProvider reports a successful setup of the database at the project file;
     * the open helpers return null for projects that fail this.
     */
    private boolean isValid() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return false;
        }

        if (!new DbSetupProvider(connector).initDatabase()) {
            return false;
        }

        return true;
    }

    // Проектное хранилище
    public final SourceRepository getProjectStore() {
        // Created on the first call and reused afterwards; if creation gave null, the next call
        // tries again.
        if (projectStore == null) {
            projectStore = findProjectStore();
        }
        return projectStore;
    }

    private SourceRepository findProjectStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new SourceRepository(connector);
    }

    /**
     * This getter and getProjectConfig delegate to the project store, creating it first if needed.
     */
    public final VideoSourceTable getProjectInfo() {
        return getProjectStore().getVideoDao();
    }

    public final ImageSourceProvider getProjectConfig() {
        return getProjectStore().getImageDao();
    }

    /**
     * Synchronized so concurrent first callers build the root and register default devices once.
     */
    public final synchronized RootFolder getRootFolder() {
        if (rootFolder != null) {
            return rootFolder;
        }

        // When no root record exists, a new RootFolderSource is added and then read back, so the
        // cached RootFolder wraps the record as the store returns it.
        RootFolderSource source = (RootFolderSource) getProjectStore().findRootFolder();

        if (source == null) {
            var newSource = new RootFolderSource();
            getProjectStore().addSource(newSource);
            source = (RootFolderSource) getProjectStore().findRootFolder();
        }

        rootFolder = new RootFolder(this, source);
        log.info("Initialize root: {}", source);

        // Runs only on the call that builds the root, after rootFolder is assigned, because
        // initSourceTypes walks rootFolder's children.
        initSourceTypes();
        return rootFolder;
    }

    private void initSourceTypes() {
        Set<SourceType> types = new HashSet<>();

        // Only direct children are visited and the set removes repeats, so two sources of one type
        // plus a folder lead to a single createDefaultDevice call.
        for (BaseSource child : rootFolder.getChildren()) {
            SourceType type = child.getType();
            if (type == null || type == SourceType.FOLDER) {
                continue;
            }
            types.add(type);
        }

        for (SourceType type : types) {
            getSourceManager().createDefaultDevice(type);
        }
    }

    /**
     * Delegates to the root folder, building it first if it is not cached yet.
     */
    public final BaseSource getSourceById(long id) {
        return getRootFolder().findById(id);
    }

    /// In-memory-Cache fuer [MediaFile] im Projekt-Scope.
    private ModelCache<MediaFile> getItemCache() {
        if (itemCache == null) {
            // On a cache miss, the MediaFile is loaded by local id from the project store; on a
            // refresh, the given model is reloaded through the store.
            itemCache = new ModelCache<>() {
                @Override
                protected final MediaFile load(Long itemId) {
                    return findSourceById(itemId);
                }

                @Override
                protected final MediaFile loadFresh(MediaFile model) {
                    return reloadSource(model);
                }
            };
        }
        return itemCache;
    }

    private String getPathString() {
        return projectPath;
    }

    public final File getProjectFile() {
        return new File(projectPath);
    }

    private String getProjectDirectoryPath() {
        File projectFile = getProjectFile();
        // Makes the parent of the project file absolute, so a relative project path is anchored at
        // the working directory.
        return new File(projectFile.getParent()).getAbsolutePath();
    }

    private File getCacheDir() {
        return new File(getProjectDirectoryPath(), CACHE_DIR_NAME);
    }

    private URI getFileUri() {
        return getProjectFile().toURI();
    }

    /**
     * mkdir creates only the last level; the result reports whether a directory exists afterwards,
     * whatever mkdir returned.
     */
    private boolean ensureCacheDir() {
        File cacheDir = new File(getProjectDirectoryPath(), CACHE_DIR_NAME);
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir.isDirectory();
    }

    /**
     * Returns a directory, not a file: the project directory, or its subfolder named by the
     * model's folder when that text is non-empty.
     */
    private File resolveAttachmentFile(MediaFile model) {
        File pathDir = new File(getProjectDirectoryPath());
        String folder = model.getFolder().get();
        if (!TextUtils.isEmpty(folder)) {
            pathDir = new File(pathDir, folder);
        }
        return pathDir;
    }

    private File resolveLocalFile(MediaFile model) {
        // The model's path is taken relative to the project directory.
        File file = new File(getProjectDirectoryPath(), model.getPath());
        return file;
    }

    public final void clearItemCache() {
        getItemCache().clear();
    }

    private void removeItem(MediaFile item) {
        // Evicts by the item's local id, the same key that findItem passes to the cache.
        getItemCache().evict(item.attrId().getLocalId());
    }

    private MediaFile storeItem(MediaFile item) {
        // storeItem and updateItem both hand the item to getFresh, whose loadFresh override
        // reloads it through the project store.
        return getItemCache().getFresh(item);
    }

    private MediaFile updateItem(MediaFile item) {
        return getItemCache().getFresh(item);
    }

    private MediaFile findSourceById(Long localId) {
        return getProjectStore().findSourceById(localId);
    }

    public final MediaFile findItem(Long localId) {
        // Null, zero and negative ids return null at once, so they never reach the cache or the
        // database.
        if (localId == null || localId < 1) {
            return null;
        }
        return getItemCache().get(localId);
    }

    private MediaFile reloadSource(MediaFile model) {
        return getProjectStore().reloadSource(model);
    }

    /// Назначает настройки по умолчанию; допустимо только до первого вызова [#getSettingsManager()].
    /// `null` нормализуется в [SettingsDefaults#DEFAULTS].
    private void setProjectSettings(SettingsDefaults defaults) {
        // A manager already built holds the old defaults, and later changes would not reach it, so
        // the call is refused.
        if (settingsManager != null) {
            throw new IllegalStateException(
                    "ProjectSettings уже инициализированы — " +
                            "setSettingsGlobal() нужно вызывать ДО getSettings()");
        }
        this.projectSettings = (defaults == null) ? SettingsDefaults.DEFAULTS : defaults;
    }

    /// Настройки по умолчанию для нового проекта.
    public final SettingsDefaults getProjectSettings() {
        return projectSettings;
    }

    public final ProjectSettings getSettingsManager() {
        // Built once from the defaults current at the first call; later calls return the same
        // manager.
        if (settingsManager == null) {
            settingsManager = newSettingsManager();
        }
        return settingsManager;
    }

    private ProjectSettings newSettingsManager() {
        return new ProjectSettings(this, projectSettings);
    }

    // *** Назначение обработчика запросов face-данных при экспорте
    /// `null` нормализуется в [SensorRequestHandler#NOOP].
    private void setExportSettings(SensorRequestHandler handler) {
        this.exportSettings = (handler == null) ? SensorRequestHandler.NOOP : handler;
    }

    public final void notifySourceImported(ImportedSource format) {
        // Reading the field into a local makes the null check and the call use the same listener;
        // a null listener or null source is ignored.
        ImportListener l = importListener;
        if (l != null && format != null) {
            l.onSourceImported(format);
        }
    }

    // *** Хранилище таймлайна
    public final SettingsProvider getTimelineStore() {
        // Same lazy pattern as getProjectStore; the other table stores below follow it too, each
        // with its own connector.
        if (timelineStore == null) {
            timelineStore = findTimelineStore();
        }
        return timelineStore;
    }

    private SettingsProvider findTimelineStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new SettingsProvider(connector);
    }

    // *** Хранилище медиа
    public final ThumbnailTable getMediaStore() {
        if (mediaStore == null) {
            mediaStore = findMediaStore();
        }
        return mediaStore;
    }

    private ThumbnailTable findMediaStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new ThumbnailTable(connector);
    }

    // *** Хранилище эффектов
    public final MixelProvider getEffectStore() {
        if (effectStore == null) {
            effectStore = findEffectStore();
        }
        return effectStore;
    }

    private MixelProvider findEffectStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new MixelProvider(connector);
    }

    // *** Хранилище отрисованных изображений
    private RenderImageStore getTrackStore() {
        if (trackStore == null) {
            trackStore = findTrackStore();
        }
        return trackStore;
    }

    private RenderImageStore findTrackStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new RenderImageStore(connector);
    }

    // *** Хранилище маркеров
    private MarkerStore getMarkerStore() {
        if (markerStore == null) {
            markerStore = findMarkerStore();
        }
        return markerStore;
    }

    private MarkerStore findMarkerStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new MarkerStore(connector);
    }

    // *** Хранилище ключевых изображений
    public final DeviceDao getKeyframeStore() {
        if (keyframeStore == null) {
            keyframeStore = findKeyframeStore();
        }
        return keyframeStore;
    }

    private DeviceDao findKeyframeStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new DeviceDao(connector);
    }

    // *** Хранилище настроек устройств, связанных с исходником
    public final SourceDeviceLinks getSettingsStore() {
        if (settingsStore == null) {
            settingsStore = findSettingsStore();
        }
        return settingsStore;
    }

    private SourceDeviceLinks findSettingsStore() {
        SqliteConnector connector = getProjectUri();
        if (connector == null) {
            return null;
        }
        return new SourceDeviceLinks(connector);
    }

    /**
     * Synchronized so the project shares one DeviceManager; initSourceTypes reaches it here while
     * getRootFolder holds the same monitor, which Java's reentrant locks allow.
     */
    public final synchronized DeviceManager getSourceManager() {
        if (sourceManager == null) {
            sourceManager = newSourceManager();
        }
        return sourceManager;
    }

    private DeviceManager newSourceManager() {
        return new DeviceManager(this);
    }

    private DeviceService newLoader() {
        return new DeviceService(this);
    }

    private long getSourceRevision() {
        // Reports the source manager's session id; saveAll calls refreshSession on that same
        // manager.
        return getSourceManager().getSessionId();
    }

    private List<Device> listSourcesOfType(SourceType type) {
        List<Device> result = new ArrayList<>();

        // Compares each manager device's info type with the requested type; the result is empty
        // when none match.
        for (Device source : getSourceManager().getDevices()) {
            if (source.getInfo().getType() == type) {
                result.add(source);
            }
        }

        return result;
    }

    /**
     * Returns an in-memory Device per type, created on the first request with the "UTC" argument
     * and reused later; it lives in sourcesByType, apart from the manager's device list.
     */
    public final Device getSourceFor(SourceType type) {
        Device source = sourcesByType.get(type);
        if (source != null) {
            return source;
        }

        source = new Device("UTC", type);
        sourcesByType.put(type, source);

        return source;
    }

    /// Обновляет состояние всех исходников корневой папки и сессию менеджера исходников.
    public final void saveAll() {
        // Builds the root and its default devices if needed, then refreshes the state of direct
        // children only, and finally the manager session.
        FolderSource rootFolder = getRootFolder();
        if (rootFolder == null) {
            return;
        }

        for (BaseSource child : rootFolder.getChildren()) {
            child.getStateHolder().refresh();
        }

        getSourceManager().refreshSession();
    }

    // --- Static helpers ---
    private static String getProjectExtension() {
        return "." + PROJECT_EXTENSION;
    }

    /**
     * Example: "/home/u/Film/Film.vtproj" splits into "", "home", "u", "Film", "Film.vtproj" and
     * yields "Film-Film"; a path of "/" splits into an empty array and yields "No name".
     */
    private static String nameFromUri(URI uri) {
        if (uri == null)
            return "No URI";

        String[] parts = uri.getPath().split("/");

        if (parts.length == 0)
            return "No name";

        // file.ext
        String fname = parts[parts.length - 1];
        String ext = getProjectExtension();

        if (fname.endsWith(ext))
            fname = fname.substring(0, fname.length() - ext.length());

        if (parts.length == 1)
            return fname;

        // "projectDir-FileName"
        return parts[parts.length - 2] + "-" + fname;
    }

    /// Открывает проект по URI файла проекта
    ///
    /// @param uri URI к файлу проекта
    /// @return готов к работе проект или `null`, если файла нет или БД не удалось инициализировать
    /// @throws ProjectFormatException если файл имеет расширение `.vtkproj`
    private static Project openFromUri(URI uri) {
        Path file = Paths.get(uri);
        // A missing file yields null before any Project is built.
        if (!Files.exists(file))
            return null;

        // This check ignores case, so "Old.VTKPROJ" is rejected too, while any other extension
        // still gets a Project and a database check.
        if (file.getFileName().toString().toLowerCase().endsWith(".vtkproj"))
            throw new ProjectFormatException(file);

        var project = new Project(file.toString());

        return project.isValid() ? project : null;
    }

    /// Открывает проект по URI файла проекта
    ///
    /// @param path путь к файлу проекта как URI строка (file://...)
    /// @return готов к работе проект или `null`, если путь невалиден или БД не удалось инициализировать
    /// @throws ProjectFormatException если файл имеет расширение `.vtkproj`
    private static Project openFromUriString(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        try {
            // Only URISyntaxException is caught; exceptions thrown by Paths.get for a URI that
            // parses, such as one with a non-file scheme, propagate to the caller.
            URI uri = new URI(path);
            Path file = Paths.get(uri);
            if (!Files.exists(file))
                return null;

            if (file.getFileName().toString().toLowerCase().endsWith(".vtkproj"))
                throw new ProjectFormatException(file);

            var project = new Project(file.toString());

            return project.isValid() ? project : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    @Override
    public ISource find(long id) {
        return getSourceById(id);
    }

    @Override
    public IRootFolderSource getRoot() {
        return getRootFolder();
    }
}
