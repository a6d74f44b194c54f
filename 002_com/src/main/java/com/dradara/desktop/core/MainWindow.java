/*
 * Builds the desktop shell in phases. The constructor creates the registries, processors and
 * helpers and publishes itself as the static instance. start applies the theme, fonts, units and
 * OSM settings, then loads plugins on a background thread behind a splash. show builds the layout
 * on the FX thread, starts the periodic panel refresh and a one-second timeline, and reopens the
 * last project. setProject swaps all per-project state and queues the project's background tasks
 * on processorSecond. Because tabPaneManager exists only after show, the page and tab methods need
 * show to have run first.
 */
package com.dradara.desktop.core;

import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.FigureWrap;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.context.ContextLocator;
import com.dradara.desktop.action.ActionRegistry;
import com.dradara.desktop.action.FileActions;
import com.dradara.desktop.action.HelpActions;
import com.dradara.desktop.action.MixelActions;
import com.dradara.desktop.action.ProjectActions;
import com.dradara.desktop.action.QuitActions;
import com.dradara.desktop.action.SourceActions;
import com.dradara.desktop.action.ToolsActions;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.core.commands.AppCommands;
import com.dradara.desktop.devcontrol.DevControlServer;
import com.dradara.desktop.devicelist.MainMenuBar;
import com.dradara.desktop.files.AppVersion;
import com.dradara.desktop.harvest.panels.HarvestPanelManager;
import com.dradara.desktop.harvest.panels.StatusBar;
import com.dradara.desktop.i18n.LocalizationManager;
import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.indicatorpanel.IndicatorsPanelState;
import com.dradara.desktop.mixel.MixelController;
import com.dradara.desktop.notification.ToastManager;
import com.dradara.desktop.notify.TooltipManager;
import com.dradara.desktop.plugin.PluginActionBinder;
import com.dradara.desktop.renderlog.SourceEditorPage;
import com.dradara.desktop.settings.UnitsPreferences;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.settings4.PreferencesEditorSettings;
import com.dradara.desktop.task.queue.ProjectProcessor;
import com.dradara.desktop.task.queue.Task;
import com.dradara.desktop.task.queue.TaskProcessor;
import com.dradara.desktop.tasks.GpxDataReaderTask;
import com.dradara.desktop.tasks.MetadataTask;
import com.dradara.desktop.tasks.ScannerTask;
import com.dradara.desktop.tasks.SourceMetadataTask;
import com.dradara.desktop.tasks.ThumbnailTask;
import com.dradara.desktop.thumbnail.GpxThumbnailer;
import com.dradara.desktop.thumbnail.ImageThumbnailer;
import com.dradara.desktop.thumbnail.VideoThumbnailer;
import com.dradara.desktop.tasks.TmgDataReaderTask;
import com.dradara.desktop.tasks.TrackZoomTask;
import com.dradara.desktop.tasks.device.DeviceAutoResolveBatchTask;
import com.dradara.desktop.tasks.osm.OsmDownloaderTask;
import com.dradara.desktop.tasks.osm.OsmPlacesDownloaderTask;
import com.dradara.desktop.tasks.osm.OsmVectorDownloaderTask;
import com.dradara.desktop.theme.FontLoader;
import com.dradara.desktop.theme.SceneFactory;
import com.dradara.desktop.theme.ThemeManager;
import com.dradara.layer.LayerRegistry;
import com.dradara.media.CachedVideoFrameSource;
import com.dradara.osm.OSMPlacesService;
import com.dradara.osm.OSMTileService;
import com.dradara.osm.OSMVectorService;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.project.Project;
import com.dradara.project.media.ImageFrameCache;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.image.ImageFrameSourceRegistry;
import com.dradara.sdk.osm.OSMTileSourceConfig;
import com.dradara.sdk.vector.OSMVectorSourceConfig;
import com.dradara.sdk.video.VideoFrameSourceRegistry;
import com.dradara.sensor.RootFolderSource;
import com.dradara.units.Units;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main window: creates the registries, processors and panels, and runs the project's
 * background tasks when a project opens.
 */
public class MainWindow {
    private static final Logger LOG = LoggerFactory.getLogger(MainWindow.class);

    /**
     * Interval in milliseconds at which the panel manager's refresh is scheduled.
     */
    private static final long REFRESH_MS = 50;

    /**
     * Set by the constructor and read by static callers such as showUrl. A later window replaces
     * it.
     */
    private static MainWindow instance;
    /**
     * Parsed once by getVersion and kept. A failed read leaves it null, so the next call tries
     * again.
     */
    private static AppVersion version;

    private final Stage stage;
    private final HostServices hostServices;
    private final Translator translator = new Translator();
    /**
     * Null while no project is open. During a switch it is null briefly, so listeners see the old
     * project closed before the new one appears.
     */
    private final ObjectProperty<Project> project = new SimpleObjectProperty<>();

    private final LayerRegistry layerFactory = new LayerRegistry();
    private final ActionRegistry actions = new ActionRegistry(this);
    private final TaskProcessor processorMain = new TaskProcessor();
    /**
     * Receives the project's background tasks, the drained zoom batches and the requeued OSM
     * downloaders. Its queue size is what getProjectTaskQueueSize reports.
     */
    private final ProjectProcessor processorSecond = new ProjectProcessor(this);
    private final TaskProcessor processorTask = new TaskProcessor();
    /**
     * Handed to each opened project as its geo zoom queue and emptied into processorSecond once a
     * second by zoomDrain.
     */
    private final TrackZoomTask.TrackZoomQueue trackZoomQueue = new TrackZoomTask.TrackZoomQueue();
    private final PluginActionBinder plagins;
    private final IndicatorsPanelState indicatorsModel;
    private final DevControlServer devControlServer;
    private final UpdateChecker updateChecker;

    /**
     * Null until show runs. close checks for null, but setProject with an open project and the
     * page-selection methods rely on it being set.
     */
    private HarvestPanelManager tabPaneManager;
    /**
     * Created in show and stopped in close. It stays null when the window closes before show.
     */
    private Timeline zoomDrain;

    public MainWindow(Stage stage, HostServices hostServices) {
        // Set before the helpers below are constructed with this window, so getInstance already
        // returns it while they build.
        instance = this;
        this.stage = stage;
        this.hostServices = hostServices;
        // Clips create their layers from this registry, which the plugins fill.
        ContextLocator.setCurrent(() -> layerFactory);
        // Every action group gets this window and is registered in one call before the plugin
        // binder is created.
        actions.registerAll(new FileActions(this), new ProjectActions(this), new ToolsActions(this),
                new HelpActions(this), new QuitActions(this), new SourceActions(this), new MixelActions(this));
        plagins = new PluginActionBinder(this);
        indicatorsModel = new IndicatorsPanelState(this);
        devControlServer = new DevControlServer(this);
        // The dev control server is only created here. show starts it, and only when the dev API
        // setting is on.
        updateChecker = UpdateChecker.create(this);
    }

    public static MainWindow getInstance() {
        return instance;
    }

    /**
     * Applies theme and fonts, then loads the plugins behind the splash screen; the window opens
     * once they are loaded.
     */
    public void start() {
        // The legacy stylesheet is migrated before the theme manager reads its preferences.
        AppSettings.migrateLegacyStylesheet();
        ThemeManager.getInstance().loadFromPreferences();
        FontLoader.getInstance().loadAll();
        // Replaces the default unit preferences with ones backed by the program's settings, before
        // any panel formats a value.
        Units.setSettings(new UnitsPreferences());
        // With no project yet, the OSM services use the configured or the user-data cache
        // directory.
        initOsm(null);

        SplashScreen splash = new SplashScreen(this);
        // Plugin paths are set before the splash attaches to the binder and before loadAll reads
        // them.
        plagins.setPluginsPaths(AppSettings.getPluginsPaths());
        splash.start(plagins);
        // Plugins load off the FX thread so the splash can keep painting. A RuntimeException is
        // logged, and the window still opens without those plugins.
        Thread loader = new Thread(() -> {
            try {
                plagins.loadAll();
            } catch (RuntimeException e) {
                LOG.error("Plugin loading failed", e);
            }
            // Back on the FX thread, because closing the splash and building the scene touch the
            // scene graph.
            Platform.runLater(() -> {
                splash.close();
                show();
            });
        }, "plugin-loader");
        // A daemon thread does not keep the JVM alive if the program exits while plugins are still
        // loading.
        loader.setDaemon(true);
        loader.start();
    }

    private void show() {
        tabPaneManager = new HarvestPanelManager();
        // Falls back to the default layout when no saved layout can be restored.
        if (!tabPaneManager.restoreState()) {
            tabPaneManager.resetLayout();
        }
        BorderPane layout = new BorderPane(tabPaneManager.getPane());
        layout.setTop(new MainMenuBar().getPane());
        layout.setBottom(new StatusBar().getPane());
        StackPane root = new StackPane(layout);
        // Toasts and tooltips are installed on the outer StackPane so they can sit above the whole
        // layout.
        ToastManager.getInstance().attach(root);
        TooltipManager.getInstance().install(root);

        stage.setTitle(Project.APP_NAME);
        stage.setScene(SceneFactory.create(root, 1280, 800));
        // The close request is consumed so the window stays open until close() has checked for
        // unsaved tabs.
        stage.setOnCloseRequest(e -> {
            e.consume();
            close();
        });
        stage.show();
        // Panels and tabs poll their state off the FX thread; each throttles its own refresh.
        tabPaneManager.scheduleRepeating(REFRESH_MS, tabPaneManager::refresh);

        // Zoom-level requests made while tracks are drawn are queued, then run as a batch; OSM
        // requests made after the downloaders ended queue them again.
        zoomDrain = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            processorSecond.addTasks(trackZoomQueue.drain());
            requeueOsmDownloaders();
        }));
        // Runs on the FX thread until close stops it, and keeps firing while no project is open.
        zoomDrain.setCycleCount(Timeline.INDEFINITE);
        zoomDrain.play();

        // The dev API starts only when its setting is enabled, on the port given in the settings.
        if (AppSettings.devApiEnabledProperty().get()) {
            devControlServer.start(AppSettings.devApiPortProperty().get());
        }
        if (AppSettings.showStartupMessageProperty().get()) {
            new WelcomeStage(this).show();
        }
        updateChecker.checkOnStartup();

        // A null result leaves the program with no project open.
        Project last = Project.openProject(AppSettings.lastOpenedProjectProperty().get());
        if (last != null) {
            setProject(last);
        }
    }

    /**
     * Saves the layout and closes the window, unless unsaved tabs hold it back.
     */
    public void close() {
        // When the unsaved-tab check returns false, nothing is saved or stopped and the window
        // stays open.
        if (!AppCommands.checkUnsavedTabs(this)) {
            return;
        }
        if (tabPaneManager != null) {
            // Null when the window closes before show has run, for example while plugins are still
            // loading.
            tabPaneManager.saveState();
        }
        if (zoomDrain != null) {
            zoomDrain.stop();
        }
        devControlServer.stop();
        stage.close();
        // Launched as an application the program ends here; an embedding host keeps its toolkit.
        if (Platform.isImplicitExit()) {
            Platform.exit();
        }
    }

    public Stage getStage() {
        return stage;
    }

    public Project getProject() {
        return project.get();
    }

    public ReadOnlyObjectProperty<Project> projectProperty() {
        return project;
    }

    /**
     * Switches to the given project (null closes it): tabs of the old one are closed, the new one
     * is remembered as recent and its background tasks queued; the scanner restores its open tabs.
     */
    public void setProject(Project newProject) {
        Project old = project.get();
        // An identity check: reopening the same project object, or closing with no project open,
        // does nothing.
        if (old == newProject) {
            return;
        }
        if (old != null) {
            // Cleared while no project is set, so the old project's saved tab list is kept.
            project.set(null);
            // Every tab of the old project is removed from the tab pane.
            tabPaneManager.getTabPaneSeed().getPane().getTabs().clear();
        }
        // The old project's frame sources are disposed and unregistered even when no new project
        // follows, so none outlives its project.
        if (ImageFrameSourceRegistry.isRegistered()) {
            ImageFrameSourceRegistry.get().dispose();
            ImageFrameSourceRegistry.clear();
        }
        if (VideoFrameSourceRegistry.isRegistered()) {
            VideoFrameSourceRegistry.get().dispose();
            VideoFrameSourceRegistry.clear();
        }
        // Plugins are told about the change before the close branch returns, so they also learn
        // that no project is open.
        plagins.setProject(newProject);
        if (newProject == null) {
            // An empty string, not null, is stored as the last opened project when a project is
            // closed.
            AppSettings.lastOpenedProjectProperty().set("");
            stage.setTitle(Project.APP_NAME);
            return;
        }

        // Settings, zoom queue, frame sources, thumbnail renderers and OSM services are all wired
        // before project.set, so listeners of projectProperty find them ready.
        newProject.setSettingsGlobal(new PreferencesEditorSettings());
        newProject.setGeoZoomQueue(trackZoomQueue);
        ImageFrameSourceRegistry.set(new ImageFrameCache(newProject));
        VideoFrameSourceRegistry.set(new CachedVideoFrameSource(newProject));
        newProject.getThumbnailRenderers().register(new ImageThumbnailer());
        newProject.getThumbnailRenderers().register(new VideoThumbnailer());
        newProject.getThumbnailRenderers().register(new GpxThumbnailer());
        // Re-initialises the OSM services, which moves the cache into the project when the
        // in-project setting is on.
        initOsm(newProject);

        var uri = newProject.getURI();
        var recent = AppSettings.getRecentProjectList();
        // The URI moves to the front and the list is trimmed to five. For example, [A,B,C,D,E]
        // opening C gives [C,A,B,D,E], and then opening F gives [F,C,A,B,D].
        recent.remove(uri);
        recent.add(0, uri);
        while (recent.size() > 5) {
            recent.remove(recent.size() - 1);
        }
        AppSettings.lastOpenedProjectProperty().set(uri.toString());

        // Published only after all the wiring above, which is what listeners of the property rely
        // on.
        project.set(newProject);
        stage.setTitle(Project.APP_NAME + " - " + newProject.getTitle());

        // The tasks are queued in array order. The zoom drain and requeueOsmDownloaders add the
        // same downloader types again later when their services still hold requests.
        processorSecond.addTasks(new Task[]{
                new ScannerTask(this, newProject),
                new MetadataTask(this, newProject),
                new SourceMetadataTask(this, newProject),
                new GpxDataReaderTask(this, newProject),
                new TmgDataReaderTask(this, newProject),
                new DeviceAutoResolveBatchTask(this, newProject),
                // After the imports and the device resolve: a thumbnail's clip fixes its device's start time.
                new ThumbnailTask(this, newProject),
                new OsmDownloaderTask(this, newProject),
                new OsmVectorDownloaderTask(this, newProject),
                new OsmPlacesDownloaderTask(this, newProject)});
    }

    /**
     * Queues each OSM downloader again while the project is open, when its service holds requests
     * and the downloader is neither queued nor running.
     */
    private void requeueOsmDownloaders() {
        Project open = project.get();
        // The timeline fires even without a project, and the downloaders need one.
        if (open == null) {
            return;
        }
        // hasTaskType keeps each downloader type to at most one entry. If the tile service holds
        // three requests while an OsmDownloaderTask is queued or running, nothing is added.
        if (OSMTileService.instance().getQueueSize() > 0 && !processorSecond.hasTaskType(OsmDownloaderTask.class)) {
            processorSecond.addTask(new OsmDownloaderTask(this, open));
        }
        if (OSMVectorService.instance().getQueueSize() > 0 && !processorSecond.hasTaskType(OsmVectorDownloaderTask.class)) {
            processorSecond.addTask(new OsmVectorDownloaderTask(this, open));
        }
        if (OSMPlacesService.instance().getQueueSize() > 0 && !processorSecond.hasTaskType(OsmPlacesDownloaderTask.class)) {
            processorSecond.addTask(new OsmPlacesDownloaderTask(this, open));
        }
    }

    /**
     * (Re)initialises the OSM services with the tile and Overpass URLs from the settings; the
     * cache lies in the project when the setting asks for it.
     */
    private static void initOsm(Project forProject) {
        String path = AppSettings.osmTileCachePathProperty().get();
        File cache;
        // The cache location follows a precedence: the project's cache directory when a project is
        // given and the setting asks for it, then a non-blank configured path, then "osm" under
        // the user data directory.
        if (forProject != null && AppSettings.osmTileCacheInProjectProperty().get()) {
            cache = new File(forProject.getCacheDirectory(), "osm");
        } else if (path != null && !path.isBlank()) {
            cache = new File(path);
        } else {
            cache = Path.of(AppSettings.USER_DATA_DIR, "osm").toFile();
        }
        // Tiles are cached under "tiles" and vector data under "vector" in the chosen directory.
        OSMTileService.init(OSMTileSourceConfig.builder().cacheRoot(new File(cache, "tiles"))
                .urlTemplate(AppSettings.osmTileUrlProperty().get()).build());
        OSMVectorSourceConfig vector = OSMVectorSourceConfig.builder().cacheRoot(new File(cache, "vector"))
                .overpassUrl(AppSettings.overpassUrlProperty().get()).build();
        OSMVectorService.init(vector);
        // The places service is given the same config as the vector service, so both share the
        // Overpass URL and the "vector" cache root.
        OSMPlacesService.init(vector);
    }

    public HarvestPanelManager getTabPaneManager() {
        return tabPaneManager;
    }

    public IdentifiedPage getPageSeedSelected() {
        return pageSeedSelectedProperty().get();
    }

    public ReadOnlyObjectProperty<IdentifiedPage> pageSeedSelectedProperty() {
        // Valid only after show has created the tab pane manager.
        return tabPaneManager.getTabPaneSeed().selectedPageSeedProperty();
    }

    public String getLocalizedString(String key) {
        // Reads from the shared LocalizationManager, whereas localizedStringProperty goes through
        // this window's own translator.
        return LocalizationManager.INSTANCE.getString(key);
    }

    public LocalizationManager getLocalized() {
        return LocalizationManager.INSTANCE;
    }

    public ReadOnlyStringProperty localizedStringProperty(String key) {
        return translator.localizedProperty(key);
    }

    public PluginRegistry getPlagins() {
        return plagins;
    }

    public TaskProcessor getProcessorMain() {
        return processorMain;
    }

    public TaskProcessor getProcessorSecond() {
        return processorSecond;
    }

    public TaskProcessor getProcessorTask() {
        return processorTask;
    }

    public int getProjectTaskQueueSize() {
        return processorSecond.queueSize();
    }

    public ActionRegistry getActions() {
        return actions;
    }

    public LayerRegistry getLayerFactory() {
        return layerFactory;
    }

    public IndicatorsPanelState getIndicatorsModel() {
        return indicatorsModel;
    }

    public DevControlServer getDevControlServer() {
        return devControlServer;
    }

    public RootFolderSource getRoot() {
        Project p = project.get();
        // Null when no project is open.
        return p == null ? null : p.getRoot();
    }

    /**
     * Runs a manual update check (Help › Check updates, Settings › Updates).
     */
    public void refreshCommonActions() {
        updateChecker.checkNow();
    }

    /**
     * Adds the indicator with the figures chosen for it in the indicators panel.
     */
    public void createIndicator(IndicatorWrap indicatorWrap) {
        // The figures are the ones the indicators panel holds for this indicator.
        addIndicator(indicatorWrap, indicatorsModel.getFigures(indicatorWrap));
    }

    public void addIndicator(IndicatorWrap indicatorWrap, Set<String> figures) {
        addIndicatorNode(indicatorWrap, figures);
    }

    /**
     * Adds the indicator placed at the given player coordinates.
     */
    public void addIndicatorAt(IndicatorWrap indicatorWrap, double x, double y, Set<String> figures) {
        // A non-null node means the selected page was a SourceEditorPage, so the cast below holds.
        // The mixel is refreshed so the node is redrawn at the new position.
        IndicatorNode node = addIndicatorNode(indicatorWrap, figures);
        if (node != null) {
            node.getPositionInParent().set(x, y);
            ((SourceEditorPage) getPageSeedSelected()).getMixelManager().refresh();
        }
    }

    /**
     * Builds the indicator node with the named figures and adds it to the selected source editor's
     * layers; null when no source editor with a player is selected.
     */
    private IndicatorNode addIndicatorNode(IndicatorWrap wrap, Set<String> figures) {
        // Returns null unless the selected page is a SourceEditorPage.
        if (!(getPageSeedSelected() instanceof SourceEditorPage editor)) {
            return null;
        }
        MixelController controller = editor.getMixelManager();
        ClipState player = controller.getPlayer();
        // A source editor without a player cannot hold indicator nodes.
        if (player == null) {
            return null;
        }
        IndicatorNode node = new IndicatorNode(player, wrap);
        // Figures are attached only when the wrapped indicator is an Indicator. Otherwise the node
        // is added with no figures.
        if (wrap.getIndicator() instanceof Indicator indicator) {
            for (FigureWrap figWrap : plagins.getFigureWraps(indicator)) {
                // The figures set is matched against the fully qualified class names of the figure
                // prototypes. A prototype whose class name is not in the set gets no figure.
                if (figures.contains(figWrap.getFigurePrototype().getClass().getName())) {
                    Figure figure = figWrap.newFigure();
                    // A wrap that cannot create its figure is skipped, and the other figures are
                    // still attached.
                    if (figure != null) {
                        node.attachFigure(figure);
                    }
                }
            }
        }
        // The node is added to the controller before being returned, so addIndicatorAt only sets
        // its position afterwards.
        controller.addChild(node);
        return node;
    }

    /**
     * Version of the running program, from the VERSION resource; null when it is missing.
     */
    public static synchronized AppVersion getVersion() {
        // Synchronized, so concurrent first calls parse the resource only once.
        if (version == null) {
            try (InputStream in = MainWindow.class.getResourceAsStream("/VERSION")) {
                if (in == null) {
                    return null;
                }
                // Trimmed so a trailing newline in the resource does not reach the parser.
                version = AppVersion.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            } catch (IOException e) {
                LOG.warn("Cannot read the version", e);
                return null;
            }
        }
        return version;
    }

    public static void showUrl(String url) {
        // Requires a MainWindow to have been constructed, because it uses the static instance's
        // host services.
        instance.hostServices.showDocument(url);
    }
}
