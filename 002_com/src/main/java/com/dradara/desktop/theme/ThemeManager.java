/*
 * Holds the selected theme, accent and font size as JavaFX properties and keeps every registered
 * scene styled to match them. register adds a scene, attaches window tracking the first time, and
 * applies the current stack. After that, each change to any of the three properties rebuilds the
 * stylesheet list and the dark/light root pseudo-classes for all tracked scenes.
 * loadFromPreferences pulls saved ids from AppSettings and only then starts writing later changes
 * back.
 */
package com.dradara.desktop.theme;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dradara.desktop.settings4.AppSettings;

/**
 * Central theme state. Singleton.
 *
 * <p>Stacks CSS in layers, in this order:
 * <ol>
 *   <li><b>tokens</b></li>
 *   <li><b>base</b></li>
 *   <li><b>theme</b> — the selected theme's stylesheet</li>
 *   <li><b>accent</b> — the selected accent's stylesheet</li>
 *   <li><b>components</b></li>
 *   <li><b>font</b> — the selected font size stylesheet</li>
 * </ol>
 *
 * <p>To apply: call {@link #register(Scene)} on each scene. The manager reapplies
 * the full stylesheet stack whenever the selected theme, accent or font choice changes.
 */
public final class ThemeManager {

    private static final Logger LOG = LoggerFactory.getLogger(ThemeManager.class);
    private static final ThemeManager INSTANCE = new ThemeManager();

    private static final String TOKENS_CSS     = "/css/skins/_tokens.css";
    private static final String BASE_CSS       = "/css/skins/_base.css";
    private static final String COMPONENTS_CSS = "/css/skins/_components.css";

    /**
     * applyTo switches exactly one of these on for a scene's root, so shared stylesheets can
     * branch on the theme's mode.
     */
    private static final PseudoClass DARK_PSEUDO  = PseudoClass.getPseudoClass("theme-dark");
    private static final PseudoClass LIGHT_PSEUDO = PseudoClass.getPseudoClass("theme-light");

    /**
     * The first entry is the starting selection, and it stays selected until preferences load or a
     * known id is set.
     */
    private final List<Theme>  themes = List.of(
        new Theme("studio-dark",    "theme.studioDark",    ThemeMode.DARK,  "/css/skins/theme-studio-dark.css",    "orange", "#24272C"),
        new Theme("graphite-dark",  "theme.graphiteDark",  ThemeMode.DARK,  "/css/skins/theme-graphite-dark.css",  "blue",   "#1E1F22"),
        new Theme("obsidian",       "theme.obsidian",      ThemeMode.DARK,  "/css/skins/theme-obsidian.css",       "violet", "#0F1013"),
        new Theme("nord-polar",     "theme.nordPolar",     ThemeMode.DARK,  "/css/skins/theme-nord-polar.css",     "teal",   "#2E3440"),
        new Theme("ivory-light",    "theme.ivoryLight",    ThemeMode.LIGHT, "/css/skins/theme-ivory-light.css",    "blue",   "#FFFFFF"),
        new Theme("blush-light",    "theme.blushLight",    ThemeMode.LIGHT, "/css/skins/theme-blush-light.css",    "rose",   "#EDDDE2")
    );

    private final List<Accent> accents = List.of(
        new Accent("blue",   "accent.blue",   "/css/skins/accent-blue.css",   "#2D7FF9"),
        new Accent("violet", "accent.violet", "/css/skins/accent-violet.css", "#7C3AED"),
        new Accent("teal",   "accent.teal",   "/css/skins/accent-teal.css",   "#14B8A6"),
        new Accent("green",  "accent.green",  "/css/skins/accent-green.css",  "#22C55E"),
        new Accent("amber",  "accent.amber",  "/css/skins/accent-amber.css",  "#F59E0B"),
        new Accent("orange", "accent.orange", "/css/skins/accent-orange.css", "#F97316"),
        new Accent("rose",   "accent.rose",   "/css/skins/accent-rose.css",   "#F43F5E"),
        new Accent("pink",   "accent.pink",   "/css/skins/accent-pink.css",   "#EC4899")
    );

    /**
     * Starts as the first theme, the first accent (blue) and DEFAULT, so stylesheetUrls has
     * selections to read before preferences are loaded.
     */
    private final ObjectProperty<Theme>     selectedTheme      = new SimpleObjectProperty<>(themes.get(0));
    private final ObjectProperty<Accent>    selectedAccent     = new SimpleObjectProperty<>(accents.get(0));
    private final ObjectProperty<FontChoice> selectedFontChoice = new SimpleObjectProperty<>(FontChoice.DEFAULT);

    /**
     * Scenes are held strongly and are only removed through unregister, which runs when the
     * scene's window is hidden or the scene leaves its window; showing it again re-registers it.
     */
    private final List<Scene> scenes = new ArrayList<>();

    /**
     * ChangeListeners fire only when the value differs, so setting the current theme again does
     * not restyle the scenes.
     */
    private ThemeManager() {
        selectedTheme.addListener((obs, o, n) -> {
            LOG.info("Theme changed: {} \u2192 {}", o == null ? null : o.getId(), n.getId());
            scenes.forEach(this::applyTo);
        });
        selectedAccent.addListener((obs, o, n) -> {
            LOG.info("Accent changed: {} \u2192 {}", o == null ? null : o.getId(), n.getId());
            scenes.forEach(this::applyTo);
        });
        selectedFontChoice.addListener((obs, o, n) -> {
            LOG.info("Font choice changed: {} \u2192 {}", o == null ? null : o.getId(), n.getId());
            scenes.forEach(this::applyTo);
        });
    }

    public static ThemeManager getInstance() { return INSTANCE; }

    /**
     * AppSettings is loaded first and the saved values are applied. Only then are the persisting
     * listeners added, so they record only later changes. An unknown saved theme or accent id
     * keeps the current value; an unknown font id becomes DEFAULT.
     */
    public void loadFromPreferences() {
        AppSettings.load();
        setTheme(AppSettings.themeIdProperty().get());
        setAccent(AppSettings.themeAccentProperty().get());
        setFontChoice(FontChoice.fromId(AppSettings.themeFontChoiceProperty().get()));
        selectedTheme.addListener((obs, o, n) -> {
            if (n != null) AppSettings.themeIdProperty().set(n.getId());
        });
        selectedAccent.addListener((obs, o, n) -> {
            if (n != null) AppSettings.themeAccentProperty().set(n.getId());
        });
        selectedFontChoice.addListener((obs, o, n) -> {
            if (n != null) AppSettings.themeFontChoiceProperty().set(n.getId());
        });
    }

    /**
     * Builds a new read-only copy on every call, so callers cannot change what is offered.
     */
    public javafx.collections.ObservableList<Theme> getAvailableThemes() {
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(themes));
    }

    public javafx.collections.ObservableList<Accent> getAvailableAccents() {
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(accents));
    }

    public ObjectProperty<Theme>  themeProperty()  { return selectedTheme; }
    public ObjectProperty<Accent> accentProperty() { return selectedAccent; }
    public ObjectProperty<FontChoice> fontChoiceProperty() { return selectedFontChoice; }

    public Theme  getCurrentTheme()   { return selectedTheme.get(); }
    public Accent getCurrentAccent()  { return selectedAccent.get(); }
    public FontChoice getCurrentFontChoice() { return selectedFontChoice.get(); }

    private boolean isDarkTheme() {
        return selectedTheme.get() != null
            && selectedTheme.get().getMode() == ThemeMode.DARK;
    }

    /**
     * Matches the id exactly against the fixed list. With no match, including a null id, the
     * selection stays and a warning is logged, so a stale saved id cannot clear the theme.
     */
    public void setTheme(String id) {
        themes.stream().filter(t -> t.getId().equals(id)).findFirst()
            .ifPresentOrElse(selectedTheme::set,
                () -> LOG.warn("Unknown theme id: {} (keeping {})", id, selectedTheme.get().getId()));
    }

    public void setAccent(String id) {
        accents.stream().filter(a -> a.getId().equals(id)).findFirst()
            .ifPresentOrElse(selectedAccent::set,
                () -> LOG.warn("Unknown accent id: {} (keeping {})", id, selectedAccent.get().getId()));
    }

    public void setFontChoice(FontChoice choice) {
        // Null maps to DEFAULT, so this setter never stores null.
        selectedFontChoice.set(choice == null ? FontChoice.DEFAULT : choice);
    }

    public void register(Scene scene) {
        Objects.requireNonNull(scene, "scene");
        // The contains check keeps each scene in the list once, so a change restyles it only once
        // even when the window listeners call register again.
        if (!scenes.contains(scene)) scenes.add(scene);
        // The scene's property map marks scenes already tracked. putIfAbsent returns null only the
        // first time, so window listeners are attached once per scene however often register runs.
        if (scene.getProperties().putIfAbsent(ThemeManager.class, Boolean.TRUE) == null) trackWindow(scene);
        applyTo(scene);
    }

    private void unregister(Scene scene) {
        scenes.remove(scene);
    }

    /**
     * Keeps scene membership in step with its window. Showing the window registers and restyles
     * the scene, and hiding it unregisters the scene. Moving the scene to another window moves the
     * showing listener with it.
     */
    private void trackWindow(Scene scene) {
        ChangeListener<Boolean> onShowing = (obs, was, showing) -> {
            if (showing) register(scene); else unregister(scene);
        };
        Window current = scene.getWindow();
        if (current != null) current.showingProperty().addListener(onShowing);
        scene.windowProperty().addListener((obs, o, n) -> {
            // Detaching from the old window stops its later show or hide events from touching this
            // scene.
            if (o != null) o.showingProperty().removeListener(onShowing);
            if (n == null) { unregister(scene); return; }
            n.showingProperty().addListener(onShowing);
            // A window that is already showing fires no showing change, so register is called here
            // directly.
            if (n.isShowing()) register(scene);
        });
    }

    /**
     * Order sets precedence: for rules of equal specificity JavaFX lets later stylesheets win. So
     * the theme overrides base, the accent overrides the theme, and the font sheet comes last.
     * Missing resources are dropped, so the list can hold fewer than six URLs; for example, with
     * no accent file the result has five entries.
     */
    public List<String> stylesheetUrls() {
        List<String> urls = new ArrayList<>();
        addStylesheet(urls, TOKENS_CSS);
        addStylesheet(urls, BASE_CSS);
        addStylesheet(urls, selectedTheme.get().getCssPath());
        addStylesheet(urls, selectedAccent.get().getCssPath());
        addStylesheet(urls, COMPONENTS_CSS);
        addStylesheet(urls, selectedFontChoice.get().getCssPath());
        return urls;
    }

    private void applyTo(Scene scene) {
        // setAll replaces every stylesheet on the scene with the current stack, including any
        // sheets added elsewhere.
        scene.getStylesheets().setAll(stylesheetUrls());
        Parent root = scene.getRoot();
        if (root != null) {
            // isDarkTheme is false when no theme is selected, so such a root gets theme-light.
            root.pseudoClassStateChanged(DARK_PSEUDO,  isDarkTheme());
            root.pseudoClassStateChanged(LIGHT_PSEUDO, !isDarkTheme());
        }
    }

    private static void addStylesheet(List<String> urls, String classpath) {
        // Each path starts with a slash, so it resolves against the classpath root. The external
        // form is the URL string that Scene stylesheets take.
        URL url = ThemeManager.class.getResource(classpath);
        if (url == null) {
            LOG.warn("CSS resource not found: {}", classpath);
            return;
        }
        urls.add(url.toExternalForm());
    }
}
