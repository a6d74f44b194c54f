package com.dradara.plugin.indicator;

import com.dradara.plugin.discovery.PluginDiscovery;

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
    }

    public void unregister(PluginWrap wrap) {
        byUid.values().remove(wrap);
    }

    @Override
    public Iterator<PluginWrap> iterator() {
        return wraps.iterator();
    }
}
