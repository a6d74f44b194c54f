package com.dradara.plugin.indicator;

import com.dradara.clip.indicator.FigureWrap;
import com.dradara.indicator.ImagePlugin;
import com.dradara.plugin.db.SqlPluginDatabase;
import com.dradara.plugin.discovery.PluginDiscovery;
import com.dradara.project.Project;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.figures.Figure;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds plugin jars in the plugin directories and keeps one {@link PluginWrap} per jar, whatever
 * its phase; wraps that loaded are also registered by plugin UID.
 */
public class PluginRegistry implements Iterable<PluginWrap> {

    private final List<Path> pluginDirs = new ArrayList<>();
    /** Read by the UI while a loader thread fills it. */
    private final List<PluginWrap> wraps = new CopyOnWriteArrayList<>();
    /**
     * Keyed by UID, so a second plugin with the same UID replaces the first here while both stay
     * in wraps.
     */
    private final Map<String, PluginWrap> byUid = Collections.synchronizedMap(new LinkedHashMap<>());
    private Project project;
    private long session;

    public void addPluginDirs(List<Path> dirs) {
        pluginDirs.addAll(dirs);
    }

    /** Replaces the plugin directories; the next {@link #rescan()} or {@link #loadAll()} reads them. */
    public void setPluginsPaths(List<Path> dirs) {
        pluginDirs.clear();
        pluginDirs.addAll(dirs);
    }

    /** Unloads the current wraps, then loads the built-in plugin and one wrap per jar found. */
    public void loadAll() {
        for (PluginWrap wrap : wraps) {
            wrap.unload();
        }
        wraps.clear();
        // The built-in wrap has no jar, so rescan never unloads or reloads it.
        PluginWrap builtIn = new PluginWrap(this, new ImagePlugin());
        wraps.add(builtIn);
        builtIn.load();
        rescan();
    }

    /**
     * Brings the wraps in line with the jars now found: a wrap whose jar is gone is unloaded and
     * dropped, one whose jar changed since it loaded (or that never loaded) is reloaded, and each
     * new jar gets a wrap, listed as DISCOVERED before any of them loads.
     */
    public void rescan() {
        // This list is changed below: each jar matched by a wrap is removed, and the jars left are
        // the new ones.
        List<Path> jars = PluginDiscovery.discoverJars(pluginDirs);
        List<PluginWrap> changed = new ArrayList<>();
        for (PluginWrap wrap : wraps) {
            if (wrap.getJarPath() == null) {
                continue; // built in: no jar to compare
            }
            if (!jars.remove(wrap.getJarPath())) {
                wrap.unload();
                // Removing from a CopyOnWriteArrayList while looping is allowed; the loop keeps
                // walking its starting snapshot.
                wraps.remove(wrap);
            } else if (wrap.getLastModified() != PluginWrap.getLastModifiedMillis(wrap.getJarPath())) {
                changed.add(wrap);
            }
        }
        List<PluginWrap> added = new ArrayList<>();
        for (Path jar : jars) {
            added.add(new PluginWrap(this, jar));
        }
        wraps.addAll(added);
        // The counter moves once the list is settled and before any load starts, so readers see
        // the new wraps as DISCOVERED first.
        session++;
        // Changed wraps reload before new ones load.
        changed.forEach(PluginWrap::reload);
        added.forEach(PluginWrap::load);
    }

    /** Changes whenever the wraps are replaced or one of them changes phase, error or load time. */
    public long getSession() {
        // The sum of the registry counter and every wrap's counter, e.g. 3 with wraps at 2 and 5
        // gives 10.
        long sum = session;
        for (PluginWrap wrap : wraps) {
            sum += wrap.getSession();
        }
        return sum;
    }

    public int getPluginCount() {
        return wraps.size();
    }

    /** Wraps now loading or reloading. */
    public int getLoadingCount() {
        int count = 0;
        for (PluginWrap wrap : wraps) {
            if (wrap.getPhase() == PluginWrap.Phase.LOADING || wrap.getPhase() == PluginWrap.Phase.RELOADING) {
                count++;
            }
        }
        return count;
    }

    public PluginWrap findByUid(String uid) {
        return byUid.get(uid);
    }

    /** Version of the loaded plugin with this UID; null if none. */
    public String findVersion(String uid) {
        PluginWrap wrap = findByUid(uid);
        // A wrap found by UID was registered, so its plugin is expected to be set.
        return wrap == null ? null : wrap.getPlagin().getVersion();
    }

    public void register(PluginWrap wrap) {
        byUid.put(wrap.getPlagin().getUID(), wrap);
        // The database is attached before bindActions, so subclasses find it already set.
        attachDatabase(wrap);
        bindActions(wrap);
    }

    /** Called when a plugin registers; subclasses publish its indicators here. */
    protected void bindActions(PluginWrap wrap) {
    }

    /** Called when a plugin unregisters; undoes {@link #bindActions}. */
    protected void unbindActions(PluginWrap wrap) {
    }

    /** The open project (null: none) hands each loaded plugin its database in the project file. */
    public void setProject(Project project) {
        this.project = project;
        // Only registered wraps get a database. Each call makes a new SqlPluginDatabase per wrap,
        // or sets null when no project is open.
        byUid.values().forEach(this::attachDatabase);
    }

    private void attachDatabase(PluginWrap wrap) {
        wrap.setDatabase(project == null ? null : new SqlPluginDatabase(project.getDbPath(), wrap.getPlagin().getUID()));
    }

    public void unregister(PluginWrap wrap) {
        // Removes the entry mapped to this wrap; if another wrap took its UID, that entry stays.
        byUid.values().remove(wrap);
        unbindActions(wrap);
    }

    /** A new figure of the class, made through its no-argument constructor; null if it can't be made. */
    public Figure<?> figureByClass(Class<? extends Figure<?>> type) {
        try {
            // Any reflective failure, including an exception thrown by the constructor, gives
            // null.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A new figure named {@code type}, among the default figures of the loaded indicators; null if none. */
    public Figure<?> figureByType(String type) {
        for (PluginWrap wrap : wraps) {
            for (IndicatorWrap indicator : wrap) {
                // Only Indicator instances offer default figures; other indicator kinds are
                // skipped.
                if (indicator.getIndicator() instanceof Indicator ind) {
                    for (Class<? extends Figure<?>> c : ind.defaultFigures()) {
                        // Each class is instantiated only to read its name. The first match in
                        // wrap order wins when several plugins share a figure name.
                        Figure<?> figure = c == null ? null : figureByClass(c);
                        if (figure != null && type.equals(figure.getName())) {
                            return figure;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The figures offered for an indicator: a new one of each default figure of the plugin indicator
     * of the same class, with its plugin; empty if no plugin has it.
     */
    public List<FigureWrap> getFigureWraps(Indicator indicator) {
        List<FigureWrap> figures = new ArrayList<>();
        for (PluginWrap wrap : wraps) {
            for (IndicatorWrap ind : wrap) {
                // The classes must be exactly equal; a subclass does not match.
                if (ind.getIndicator().getClass() == indicator.getClass()) {
                    // The figure classes come from the argument's defaultFigures, while the
                    // matching wrap supplies the plugin.
                    for (Class<? extends Figure<?>> c : indicator.defaultFigures()) {
                        Figure<?> figure = c == null ? null : figureByClass(c);
                        if (figure != null) {
                            figures.add(new FigureWrap(wrap, figure));
                        }
                    }
                    // The search stops at the first plugin indicator of that class.
                    return figures;
                }
            }
        }
        return figures;
    }

    @Override
    public Iterator<PluginWrap> iterator() {
        // The iterator walks a snapshot, so it never fails when the loader thread changes the
        // list.
        return wraps.iterator();
    }
}
