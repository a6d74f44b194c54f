/*
 * Holds the desktop application's user settings as static JavaFX properties, all backed by one
 * PreferenceStore node that is chosen at class load from the dradara.prefs.name system property.
 * Each setting is a private static field built through the typed helper methods and returned by an
 * accessor, so every caller reads and binds to the same property instance. A few helpers skip the
 * properties and read or write the raw Preferences node directly: run-once flags, page options,
 * the recent-project slots and the legacy theme migration. load() makes the properties re-read the
 * store after such raw writes. The class also works out plugin and template directories from
 * stored paths, system properties and the directory holding the application code.
 */
package com.dradara.desktop.settings4;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.files.UriUtils;
import com.dradara.desktop.files.color.ArgbCodec;
import com.dradara.project.Project;
import com.dradara.sdk.osm.OSMTileSourceConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.cydebex.core.state.TimeZoneId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSettings {

	/**
	 * Declared before store because store's initializer calls getPrefsNodeName, which logs; static
	 * fields initialize in textual order, so moving this below store would leave it null at that
	 * call.
	 */
	protected static final Logger log = LoggerFactory.getLogger(AppSettings.class);

	/**
	 * Opened once at class load; every property helper and getUserPreferences go through this
	 * single node.
	 */
	private static final PreferenceStore store = PreferenceStore.forNode(getPrefsNodeName());

	/**
	 * Null and blank text both become null; userPath uses this for writing and reading, so an
	 * all-space entry is treated like a missing one.
	 */
	private static String nullIfBlank(String text) {
		if(text == null) return null;
		if(text.isBlank()) return null;
		return text;
	}

	private static final String PREFS_NAME_PROPERTY = "dradara.prefs.name";

	private static final String DEFAULT_PREFS_NODE = "com.dradara.desktop/1.0.0";

	/**
	 * A non-blank -Ddradara.prefs.name, e.g. "test", moves all settings to that node, apart from
	 * the default node; a missing or blank value falls back to the default without logging.
	 */
	private static String getPrefsNodeName() {
		String nodeName = System.getProperty(PREFS_NAME_PROPERTY);
		if (nodeName == null || nodeName.isBlank()) {
			nodeName = DEFAULT_PREFS_NODE;
		} else {
			log.info("Setting preference node to {}", nodeName);
		}
		return nodeName;
	}

	/**
	 * Resolved once at class load from user.home, e.g. /home/u gives /home/u/.dradara; also the
	 * default for userPath.
	 */
	public static final String USER_DATA_DIR = Paths.get(System.getProperty("user.home"), ".dradara").toString();

	private static ObjectProperty<String> userPath = objectPref("userPath", USER_DATA_DIR, AppSettings::nullIfBlank, AppSettings::nullIfBlank);


	/**
	 * Raw node behind every property; values written here directly reach the properties through
	 * load().
	 */
	@Deprecated
	public static Preferences getUserPreferences() {
		return store.getPreferences();
	}


	public static BooleanProperty booleanPref(String name, boolean defaultValue) {
		return store.booleanProperty(name, defaultValue);
	}

	private static IntegerProperty intPref(String name, int defaultValue) {
		return store.integerProperty(name, defaultValue);
	}

	public static DoubleProperty doublePref(String name, double defaultValue) {
		return store.doubleProperty(name, defaultValue);
	}

	private static LongProperty longPref(String name, long defaultValue) {
		return store.longProperty(name, defaultValue);
	}

	public static <T extends Enum<T>> ObjectProperty<T> objectProperty(String name, T defaultValue, Class<T> enumClass) {
		return store.enumProperty(name, defaultValue, enumClass);
	}

	private static StringProperty stringPref(String name, String defaultValue) {
		return store.stringProperty(name, defaultValue);
	}

	/**
	 * Generic setting kept as text: valueToString converts on write and stringToValue on read, as
	 * selectedZoneId does with ZoneId IDs.
	 */
	public static <T> ObjectProperty<T> objectPref(String name, T defaultValue, Function<T, String> valueToString,
			Function<String, T> stringToValue) {
		return store.objectProperty(name, defaultValue, valueToString, stringToValue);
	}

	public static ObjectProperty<String> userPathProperty() {
		return userPath;
	}

	/**
	 * Returns true only on the first call for a given group and key, then records it, e.g.
	 * runOnce("tips", "welcome") stores onceAction.tips.welcome=true and later calls return false;
	 * a blank group or key always gives false and stores nothing. synchronized keeps the check and
	 * the write together when threads race.
	 */
	public static synchronized boolean runOnce(String group, String key) {
		if (group.isBlank() || key.isBlank()) {
			return false;
		}
		var pref = "onceAction." + group + "." + key;
		var prefs = getUserPreferences();
		if (prefs.getBoolean(pref, false)) {
			return false;
		} else {
			prefs.putBoolean(pref, true);
			return true;
		}
	}

	/**
	 * A backing-store failure is logged and not rethrown, so callers cannot tell whether the reset
	 * happened.
	 */
	public static synchronized void resetPreferences() {
		try {
			store.reset();
			log.info("Preferences have been reset");
			return;
		} catch (BackingStoreException ex) {
			log.error("Failed to reset preferences", ex);
		}
	}

	/**
	 * Re-reads every preference property from the store, e.g. after raw preferences were migrated.
	 */
	public static void load() {
		store.load();
	}

	/**
	 * A page's boolean option, stored as "page.key"; on unless set otherwise.
	 */
	public static boolean getBoolean(String page, String key) {
		// Example: getBoolean("export", "audio") reads key "export.audio" and gives true when it
		// was never stored.
		return getUserPreferences().getBoolean(page + "." + key, true);
	}

	private static StringProperty lastOpenedProject = stringPref("lastOpenedProject", "");

	public static StringProperty lastOpenedProjectProperty() {
		return lastOpenedProject;
	}

	/**
	 * Filled from the stored slots at class load; any later change to this list is written back by
	 * the listener installed in createRecentProjectList.
	 */
	private static ObservableList<URI> recentProjects = createRecentProjectList();

	public static ObservableList<URI> getRecentProjectList() {
		return recentProjects;
	}

	/**
	 * Reads slots recentProject0 to recentProject4 in order and stops at the first missing or
	 * empty one, so entries after a gap are never loaded.
	 */
	private static ObservableList<URI> createRecentProjectList() {
		var prefs = getUserPreferences();
		var list = FXCollections.<URI>observableArrayList();
		for (int i = 0; i < 5; i++) {
			String uri = prefs.get("recentProject" + i, null);
			if (uri == null || uri.length() == 0)
				break;
			// Only .vtproj entries (any case) are kept; a non-matching entry is skipped but the
			// scan continues, and an unparsable URI is logged and skipped.
			if (uri.toLowerCase().endsWith(".vtproj")) {
				try {
					list.add(UriUtils.createUri(uri));
				} catch (URISyntaxException e) {
					log.warn("Unable to parse URI from " + uri, e);
				}
			}
		}
		// On every change all slots are rewritten from the current list order, e.g. three entries
		// fill slots 0 to 2 and the rest are blanked.
		list.addListener((ListChangeListener.Change<? extends URI> adjustment) -> {
			int i = 0;
			for (var uri : list) {
				getUserPreferences().put("recentProject" + i, uri.toString());
				i++;
			}
			// Blanking the leftover slots makes the loader stop there on the next start; a list
			// longer than five still writes slots beyond 4, but only the first five are read back.
			while (i < 5) {
				getUserPreferences().put("recentProject" + i, "");
				i++;
			}
		});

		return list;
	}


	/**
	 * Stored as one packed int, defaulting to ArgbCodec.packRgb(255, 0, 0).
	 */
	private static IntegerProperty colorDefaultAnnotations = intPref("colorDefaultAnnotations",
			ArgbCodec.packRgb(255, 0, 0));

	public static IntegerProperty colorDefaultObjectsProperty() {
		return colorDefaultAnnotations;
	}


	/**
	 * User directory for the running version, or the unversioned directory if the version is unknown.
	 */
	public static Path getDefaultDradaraUserDirectory() {
		// Only major and minor are used, so version 2.3.7 gives ~/Dradara/v2.3 and all patch
		// releases share one directory. This is a different tree from USER_DATA_DIR.
		var appVersion = MainWindow.getVersion();
		if (appVersion != null)
			return Paths.get(System.getProperty("user.home"), "Dradara",
					String.format("v%d.%d", appVersion.getMajor(), appVersion.getMinor()));
		else
			return Paths.get(System.getProperty("user.home"), "Dradara");
	}


	private static BooleanProperty showStartupMessage = booleanPref("showStartupMessage", true);

	public static BooleanProperty showStartupMessageProperty() {
		return showStartupMessage;
	}

	/**
	 * Defaults apply only while the key is unset; theme.id starts as studio-dark, not one of the
	 * IDs the legacy migration writes.
	 */
	private static StringProperty themeId = stringPref("theme.id", "studio-dark");
	private static StringProperty themeAccent = stringPref("theme.accent", "blue");
	private static BooleanProperty themeFollowSystem = booleanPref("theme.followSystem", false);
	private static StringProperty themeFontChoice = stringPref("theme.fontChoice", "default");

	public static StringProperty themeIdProperty() {
		return themeId;
	}

	public static StringProperty themeAccentProperty() {
		return themeAccent;
	}

	public static BooleanProperty themeFollowSystemProperty() {
		return themeFollowSystem;
	}

	public static StringProperty themeFontChoiceProperty() {
		return themeFontChoice;
	}


	/**
	 * Defaults to Project.DEFAULT_ROOT_PATH until the user stores another path.
	 */
	private static StringProperty projectsPath = stringPref("projectsPath", Project.DEFAULT_ROOT_PATH);

	public static StringProperty projectsPathProperty() {
		return projectsPath;
	}

	/**
	 * Empty by default.
	 */
	private static StringProperty osmTileCachePath = stringPref("osmTileCachePath", "");

	public static StringProperty osmTileCachePathProperty() {
		return osmTileCachePath;
	}

	private static BooleanProperty osmTileCacheInProject = booleanPref("osmTileCacheInProject", true);

	public static BooleanProperty osmTileCacheInProjectProperty() {
		return osmTileCacheInProject;
	}

	private static StringProperty overpassUrl = stringPref("overpassUrl",
			"https://overpass-api.de/api/interpreter");

	public static StringProperty overpassUrlProperty() {
		return overpassUrl;
	}

	/** Tile server address template; -Ddradara.osmTileUrl sets the default. */
	private static StringProperty osmTileUrl = stringPref("osmTileUrl",
			System.getProperty("dradara.osmTileUrl", OSMTileSourceConfig.DEF_URL_TEMPLATE));

	public static StringProperty osmTileUrlProperty() {
		return osmTileUrl;
	}

	/**
	 * Address of the published VERSION file read by the update check; -Ddradara.updateUrl sets the
	 * default.
	 */
	private static StringProperty updateUrl = stringPref("updateUrl",
			System.getProperty("dradara.updateUrl", "https://routemate.example/VERSION"));

	public static StringProperty updateUrlProperty() {
		return updateUrl;
	}

	/**
	 * New canvases default to 1920x1080 with the checkerboard shown.
	 */
	private static IntegerProperty defaultCanvasWidth = intPref("defaultCanvasWidth", 1920);
	private static IntegerProperty defaultCanvasHeight = intPref("defaultCanvasHeight", 1080);
	private static BooleanProperty defaultCanvasShowCheckerboard = booleanPref("defaultCanvasShowCheckerboard", true);

	public static IntegerProperty defaultCanvasWidthProperty() {
		return defaultCanvasWidth;
	}

	public static IntegerProperty defaultCanvasHeightProperty() {
		return defaultCanvasHeight;
	}

	public static BooleanProperty defaultCanvasShowCheckerboardProperty() {
		return defaultCanvasShowCheckerboard;
	}

	/**
	 * Video export defaults to 1920x1080 at 25.0 fps.
	 */
	private static IntegerProperty defaultExportVideoWidth = intPref("defaultExportVideoWidth", 1920);
	private static IntegerProperty defaultExportVideoHeight = intPref("defaultExportVideoHeight", 1080);
	private static DoubleProperty defaultExportVideoFps = doublePref("defaultExportVideoFps", 25.0);

	public static IntegerProperty defaultExportVideoWidthProperty() {
		return defaultExportVideoWidth;
	}

	public static IntegerProperty defaultExportVideoHeightProperty() {
		return defaultExportVideoHeight;
	}

	public static DoubleProperty defaultExportVideoFpsProperty() {
		return defaultExportVideoFps;
	}

	/**
	 * Defaults to 1.0.
	 */
	private static DoubleProperty previewVolume = doublePref("previewVolume", 1.0);

	/**
	 * Громкость в режиме превью.
	 *
	 * <p>Хранится в настройках пользователя (Preferences).</p>
	 */
	public static DoubleProperty previewVolumeProperty() {
		return previewVolume;
	}

	private static IntegerProperty defaultExportLayerWidth = intPref("defaultExportLayerWidth", 1920);
	private static IntegerProperty defaultExportLayerHeight = intPref("defaultExportLayerHeight", 1080);

	public static IntegerProperty defaultExportLayerWidthProperty() {
		return defaultExportLayerWidth;
	}

	public static IntegerProperty defaultExportLayerHeightProperty() {
		return defaultExportLayerHeight;
	}

	/**
	 * One-time migration: legacy stylesheet name → new {@code theme.id}.
	 */
	public static void migrateLegacyStylesheet() {
		// Works on the raw node, so the themeId property sees the new value once load() re-reads
		// the store.
		var prefs = store.getPreferences();
		String legacy = prefs.get("dradaraStylesheet", null);
		String existing = prefs.get("theme.id", null);
		// Runs only when the old key exists and theme.id was never stored; if theme.id is already
		// set, the old key is left untouched.
		if (legacy != null && existing == null) {
			String newId;
			// Example: "JavaFX" becomes ivory-light, while "Modena Dark" and any other name become
			// graphite-dark.
			switch (legacy) {
				case "Modena Dark":
					newId = "graphite-dark";
					break;
				case "JavaFX":
					newId = "ivory-light";
					break;
				default:
					newId = "graphite-dark";
					break;
			}
			prefs.put("theme.id", newId);
			// Removing the old key means a second call finds nothing to migrate.
			prefs.remove("dradaraStylesheet");
			log.info("Migrated legacy stylesheet '{}' → theme.id='{}'", legacy, newId);
		}
	}

	private static BooleanProperty checkForUpdatesAtStartup = booleanPref("checkForUpdatesAtStartup",
			true);

	public static BooleanProperty checkForUpdatesAtStartupProperty() {
		return checkForUpdatesAtStartup;
	}

	public enum UpdateCheckMode {

		/**
		 * Order and names matter to the stored value written by enumProperty; toString only
		 * supplies display labels.
		 */
		QUPATH_ONLY, QUPATH_AND_EXTENSIONS, EXTENSIONS_ONLY, NONE;

		@Override
		public final String toString() {
			// Display label per constant; the default branch is reached by no current constant.
			switch (this) {
				case QUPATH_ONLY:
					return "QuPath only";
				case QUPATH_AND_EXTENSIONS:
					return "QuPath + extensions";
				case EXTENSIONS_ONLY:
					return "Extensions only";
				case NONE:
					return "None";				default:
					return super.toString();
			}
		}

	}

	/**
	 * Defaults to QUPATH_AND_EXTENSIONS.
	 */
	private static ObjectProperty<UpdateCheckMode> autoUpdateCheck = objectProperty("autoUpdateCheck",
			UpdateCheckMode.QUPATH_AND_EXTENSIONS, UpdateCheckMode.class);

	public static ObjectProperty<UpdateCheckMode> autoUpdateCheckProperty() {
		return autoUpdateCheck;
	}

	/**
	 * Optional badge overlay on toolbar icons. On by default.
	 */
	private static final BooleanProperty showToolBarBadges = booleanPref(
		"showToolBarBadges", true
	);

	public static BooleanProperty showToolBarBadgesProperty() {
		return showToolBarBadges;
	}

	/**
	 * Defaults to the JVM's zone at class load; a null zone is stored as "UTC", a null stored text
	 * reads back as TimeZoneId.UTC, and an unknown ID makes ZoneId.of throw DateTimeException.
	 */
	private static final ObjectProperty<ZoneId> selectedZoneId = objectPref(
		"selectedTimeZone", ZoneId.systemDefault(),
		(id) -> id == null ? "UTC" : id.getId(),
		(id) -> id == null ? TimeZoneId.UTC : ZoneId.of(id)
	);

	public static ObjectProperty<ZoneId> selectedZoneIdProperty() {
		return selectedZoneId;
	}

	/**
	 * Persisted column layout of the task table; empty by default.
	 */
	private static StringProperty taskListColumns = stringPref("taskListColumns", "");

	public static StringProperty taskListColumnsProperty() {
		return taskListColumns;
	}


	/**
	 * Persisted layout of the task indicators panel; empty by default.
	 */
	private static StringProperty indicatorsPanel = stringPref("indicators.panel", "");

	public static StringProperty indicatorsPanelProperty() {
		return indicatorsPanel;
	}

	/**
	 * Сохранённая раскладка панелей harvest; по умолчанию пустая.
	 */
	private static StringProperty harvestPanels = stringPref("harvestPanels", "");

	public static StringProperty harvestPanelsProperty() {
		return harvestPanels;
	}

	/**
	 * Позиция разделителя таблиц редактора таймлайна.
	 */
	private static final DoubleProperty timelineTablesDividerPosition = doublePref(
		"timeline.editor.tables.dividerPosition", 0.4
	);

	public static DoubleProperty timelineTablesDividerPositionProperty() {
		return timelineTablesDividerPosition;
	}

	/**
	 * Default plugin directory.
	 */
	public static final String PLUGINS_DIR = Paths.get(System.getProperty("user.home"), ".dradara", "plugins")
			.toString();

	/**
	 * User-configured plugin directories, as a newline-joined list of paths.
	 */
	private static StringProperty pluginsPaths = stringPref("pluginsPaths", PLUGINS_DIR);

	public static StringProperty pluginsPathsProperty() {
		return pluginsPaths;
	}

	/**
	 * Toggle for the local developer API. Off by default.
	 */
	private static BooleanProperty devApiEnabled = booleanPref("devApi.enabled", false);

	public static BooleanProperty devApiEnabledProperty() {
		return devApiEnabled;
	}

	/**
	 * Port for the local developer API.
	 * Default {@code 19809}.
	 */
	private static IntegerProperty devApiPort = intPref("devApi.port", 19809);

	public static IntegerProperty devApiPortProperty() {
		return devApiPort;
	}

	/**
	 * Parsed list of plugin directories, plus the bundled plugins directory if one is found.
	 * Creates the default plugin directory if it is missing.
	 */
	public static java.util.List<Path> getPluginsPaths() {
		// The default plugin folder is created here even when the stored list no longer names it.
		ensurePluginsDirExists();
		var paths = new java.util.ArrayList<Path>();
		var raw = pluginsPaths.get();
		if (raw != null && !raw.isBlank()) {
			// Splits on \n or \r\n, trims and drops blank lines, e.g. "a\n\n b \r\nc" gives a, b,
			// c; duplicates are kept.
			for (var line : raw.split("\\r?\\n")) {
				var trimmed = line.trim();
				if (!trimmed.isEmpty())
					paths.add(Paths.get(trimmed));
			}
		}
		// The bundled directory, when found, always comes last, after the user's entries.
		var bundled = findBundledPluginsDir();
		if (bundled != null)
			paths.add(bundled);
		return paths;
	}

	private static Path findBundledPluginsDir() {
		// A non-blank dradara.bundled.plugins.dir takes precedence: if it is not a directory the
		// result is null, with no fallback to the code location.
		var override = System.getProperty("dradara.bundled.plugins.dir");
		if (override != null && !override.isBlank()) {
			try {
				Path p = Paths.get(override);
				if (Files.isDirectory(p))
					return p;
			} catch (Exception ignored) {}
			return null;
		}
		try {
			// The code source is the jar or class folder holding this class; any failure here,
			// such as a non-file URI, ends in null.
			var url = AppSettings.class.getProtectionDomain().getCodeSource().getLocation();
			if (url == null)
				return null;
			Path codePath = Paths.get(url.toURI());
			// Example: /opt/app/lib/app.jar gives /opt/app/lib/plugins as the candidate.
			Path parent = codePath.getParent();
			if (parent == null)
				return null;
			Path candidate = parent.resolve("plugins");
			if (Files.isDirectory(candidate))
				return candidate;
		} catch (Exception ignored) {}
		return null;
	}

	/**
	 * Failures to create the directory are swallowed; callers still get the path list.
	 */
	private static void ensurePluginsDirExists() {
		try {
			Path dir = Paths.get(PLUGINS_DIR);
			if (!Files.exists(dir))
				Files.createDirectories(dir);
		} catch (Exception ignored) {}
	}

	/**
	 * Default user directory for task templates.
	 */
	public static final String TEMPLATES_DIR = Paths.get(System.getProperty("user.home"), ".dradara", "templates")
		.toString();

	private static StringProperty userTemplatesPath = stringPref("userTemplatesPath", TEMPLATES_DIR);

	public static StringProperty userTemplatesPathProperty() {
		return userTemplatesPath;
	}

	/**
	 * A null or blank stored path falls back to TEMPLATES_DIR.
	 */
	public static Path getUserTemplatesDir() {
		var raw = userTemplatesPath.get();
		if (raw == null || raw.isBlank())
			return Paths.get(TEMPLATES_DIR);
		return Paths.get(raw);
	}

	/**
	 * Bundled templates directory, from a system property or next to the application code.
	 */
	public static Path getSystemTemplatesDir() {
		// Same lookup as findBundledPluginsDir but for a templates folder: the property wins if
		// set, and the result may be null.
		var override = System.getProperty("dradara.bundled.templates.dir");
		if (override != null && !override.isBlank()) {
			try {
				Path p = Paths.get(override);
				if (Files.isDirectory(p))
					return p;
			} catch (Exception ignored) {}
			return null;
		}
		try {
			var url = AppSettings.class.getProtectionDomain().getCodeSource().getLocation();
			if (url == null)
				return null;
			Path codePath = Paths.get(url.toURI());
			Path parent = codePath.getParent();
			if (parent == null)
				return null;
			Path candidate = parent.resolve("templates");
			if (Files.isDirectory(candidate))
				return candidate;
		} catch (Exception ignored) {}
		return null;
	}

	public static com.dradara.engine.clip.templates.TemplateSources createTemplateSources() {
		// Reads both directories at call time, so the system directory passed in may be null.
		return new com.dradara.engine.clip.templates.TemplateSources(getUserTemplatesDir(), getSystemTemplatesDir());
	}

	/**
	 * Persist plugin paths (one per line). User set only; bundled dir is added at {@link #getPluginsPaths()}.
	 */
	public static void setPluginsPaths(List<Path> paths) {
		// Null or empty clears the stored list, leaving only the bundled directory in
		// getPluginsPaths.
		if (paths == null || paths.isEmpty()) {
			pluginsPaths.set("");
			return;
		}
		var sb = new StringBuilder();
		// Joined with '\n' so getPluginsPaths splits it back the same way, e.g. [a, b] is stored
		// as "a\nb".
		for (Path p : paths) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(p.toString());
		}
		pluginsPaths.set(sb.toString());
	}

}
