package com.dradara.plugin.indicator;

import com.dradara.plugin.db.SqlPluginDatabase;
import com.dradara.plugin.discovery.PluginDiscovery;
import com.dradara.project.Project;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.figures.Figure;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds plugin jars in the plugin directories and keeps one {@link PluginWrap} per jar, whatever
 * its phase; wraps that loaded are also registered by plugin UID.
 */
public class PluginRegistry implements Iterable<PluginWrap> {

    private final List<Path> pluginDirs = new ArrayList<>();
    private final List<PluginWrap> wraps = new ArrayList<>();
    private final Map<String, PluginWrap> byUid = new LinkedHashMap<>();
    private Project project;

    public void addPluginDirs(List<Path> dirs) {
        pluginDirs.addAll(dirs);
    }

    /** Unloads the current wraps, then creates and loads one wrap per jar found. */
    public void loadAll() {
        for (PluginWrap wrap : wraps) {
            wrap.unload();
        }
        wraps.clear();
        for (Path jar : PluginDiscovery.discoverJars(pluginDirs)) {
            PluginWrap wrap = new PluginWrap(this, jar);
            wraps.add(wrap);
            wrap.load();
        }
    }

    public PluginWrap findByUid(String uid) {
        return byUid.get(uid);
    }

    public void register(PluginWrap wrap) {
        byUid.put(wrap.getPlugin().getUID(), wrap);
        attachDatabase(wrap);
    }

    /** The open project (null: none) hands each loaded plugin its database in the project file. */
    public void setProject(Project project) {
        this.project = project;
        byUid.values().forEach(this::attachDatabase);
    }

    private void attachDatabase(PluginWrap wrap) {
        wrap.setDatabase(project == null ? null : new SqlPluginDatabase(project.getDbPath(), wrap.getPlugin().getUID()));
    }

    public void unregister(PluginWrap wrap) {
        byUid.values().remove(wrap);
    }

    /** A new figure of the class, made through its no-argument constructor; null if it can't be made. */
    public Figure<?> figureByClass(Class<? extends Figure<?>> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A new figure named {@code type}, among the default figures of the loaded indicators; null if none. */
    public Figure<?> figureByType(String type) {
        for (PluginWrap wrap : wraps) {
            for (IndicatorWrap indicator : wrap) {
                if (indicator.getIndicator() instanceof Indicator ind) {
                    for (Class<? extends Figure<?>> c : ind.defaultFigures()) {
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

    @Override
    public Iterator<PluginWrap> iterator() {
        return wraps.iterator();
    }
}
