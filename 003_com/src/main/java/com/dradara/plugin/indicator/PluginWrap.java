/*
 * Tracks one plugin, loaded from a jar or built in, through its lifecycle phases and owns the
 * IndicatorWrap list made from it. load and reload scan the jar against a bytecode whitelist, load
 * it with PluginLoader, record the file time, wrap the indicators, register with the registry and
 * call onAttach. Any Throwable ends in FAILED with its text stored. unload, and the first half of
 * reload, undo this: unregister, onDetach, close the class loader, clear the indicators. Phase,
 * last error and load time are child states, so the state framework can snapshot and diff them
 * through WrapState and WrapChanges.
 */
package com.dradara.plugin.indicator;

import com.dradara.plugin.db.SqlPluginDatabase;
import com.dradara.plugin.build.PluginLoader;
import com.dradara.security.whitelist.BytecodeWhitelistScanner;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;
import com.dradara.sdk.db.PluginDatabase;

import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.LongState;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StringState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginWrap extends StateContainer implements Iterable<IndicatorWrap> {

    private static final Logger LOG = LoggerFactory.getLogger(PluginWrap.class);
    public static final String PLUGIN_PREFIX = "Plagin.";
    public static final String ACTION_PREFIX = "Plagin.Action.";

    private final PluginRegistry registry;
    private final Path path;
    private IPlagin plugin;
    private long lastModified;
    /**
     * Rebuilt by loadIndicators on every load, and cleared on unload and before a reload.
     */
    private final ArrayList<IndicatorWrap> indicators = new ArrayList<>();
    private PluginDatabase database;

    public enum Phase {
        DISCOVERED,
        LOADING,
        ACTIVE,
        DISABLED,
        FAILED,
        RELOADING
    }

    /**
     * Stored as the enum name so it can live in a StringState; getPhase maps a null back to
     * DISCOVERED.
     */
    private final StringState stateField = new StringState(Phase.DISCOVERED.name());
    /**
     * Null while there is no error; load, reload and activate clear it before doing their work.
     */
    private final StringState errorField = new StringState(null);

    public PluginWrap(PluginRegistry registry, Path path) {
        this.registry = registry;
        this.path = path;
        // loadedTimeField is declared further down, but field initializers run before the
        // constructor body, so it is non-null here.
        addChildState(stateField, errorField, loadedTimeField);
    }

    /** A plugin built into the program: it has no jar, so {@link #load} neither scans nor loads one. */
    public PluginWrap(PluginRegistry registry, IPlagin builtIn) {
        // The jar path is null and the plugin is set after this(...) returns, so load skips
        // scanning and uses this instance.
        this(registry, (Path) null);
        this.plugin = builtIn;
    }

    private final LongState loadedTimeField = new LongState();

    public final PluginRegistry getRegistry() {
        return registry;
    }

    public final IPlagin getPlagin() {
        return plugin;
    }

    public final Path getJarPath() {
        return path;
    }

    public final long getLastModified() {
        return lastModified;
    }

    public final PluginDatabase getDatabase() {
        return database;
    }

    public final void setDatabase(SqlPluginDatabase database) {
        this.database = database;
    }

    public final Phase getPhase() {
        String raw = stateField.get();
        // Only setPhase writes this field, so raw is either null or a Phase name; valueOf would
        // throw IllegalArgumentException for any other text.
        return raw == null ? Phase.DISCOVERED : Phase.valueOf(raw);
    }

    public final void setPhase(Phase state) {
        stateField.set(state == null ? null : state.name());
    }

    public final String getLastError() {
        return errorField.get();
    }

    public final long getLoadedAtMs() {
        Long value = loadedTimeField.get();
        // Returns 0 until a load or reload has succeeded.
        return value == null ? 0L : value;
    }

    public final int getIndicatorCount() {
        return indicators.size();
    }

    @Override
    public Iterator<IndicatorWrap> iterator() {
        // Iterates the live list, so a load or unload during iteration causes
        // ConcurrentModificationException.
        return indicators.iterator();
    }

    private void disable() {
        setPhase(Phase.DISABLED);
    }

    public final void activate() {
        // Only DISABLED moves to ACTIVE; every other phase, FAILED included, stays unchanged.
        if (getPhase() == Phase.DISABLED) {
            setPhase(Phase.ACTIVE);
            errorField.set((String) null);
        }
    }

    public final void reload() {
        setPhase(Phase.RELOADING);
        errorField.set((String) null);
        try {
            // Teardown runs whenever a plugin object is held, including one left behind by a load
            // that failed after loadPlugin returned.
            if (plugin != null) {
                registry.unregister(this);
                try {
                    // An onDetach failure is only logged, so the class loader is still closed and
                    // the state is still cleared.
                    plugin.onDetach();
                } catch (Throwable t) {
                    LOG.error("Plugin {} onDetach failed: {}", getUidOrPlaceholder(), t.getMessage(), t);
                }
                closeClassLoader(plugin);
                indicators.clear();
                plugin = null;
            }

            // The scan runs before any class is loaded; if it throws, plugin stays null and the
            // phase becomes FAILED.
            BytecodeWhitelistScanner.scanJar(path);
            PluginLoader loader = new PluginLoader();
            plugin = loader.loadPlugin(path);
            lastModified = getLastModifiedMillis(path);
            loadIndicators();
            registry.register(this);
            // onAttach runs after register, so an exception here leaves the plugin registered
            // while the phase becomes FAILED.
            plugin.onAttach(new PluginContextImpl(plugin.getUID()));
            loadedTimeField.set(System.currentTimeMillis());
            setPhase(Phase.ACTIVE);
        } catch (Throwable t) {
            LOG.error("PlaginWrap.reload failed for {}: {}", path, t.getMessage(), t);
            // The stored text is the simple class name and message, e.g. "IOException: missing
            // jar".
            errorField.set(t.getClass().getSimpleName() + ": " + t.getMessage());
            setPhase(Phase.FAILED);
        }
    }

    final void load() {
        setPhase(Phase.LOADING);
        errorField.set((String) null);
        try {
            // A built-in plugin skips to loadIndicators. If neither a path nor a built-in plugin
            // exists, plugin.defineIndicators throws NullPointerException and the phase becomes
            // FAILED.
            if (path != null) {
                BytecodeWhitelistScanner.scanJar(path);
                PluginLoader loader = new PluginLoader();
                plugin = loader.loadPlugin(path);
                lastModified = getLastModifiedMillis(path);
            }
            loadIndicators();
            registry.register(this);
            plugin.onAttach(new PluginContextImpl(plugin.getUID()));
            loadedTimeField.set(System.currentTimeMillis());
            setPhase(Phase.ACTIVE);
        } catch (Throwable t) {
            LOG.error("PlaginWrap.load failed for {}: {}", path, t.getMessage(), t);
            errorField.set(t.getClass().getSimpleName() + ": " + t.getMessage());
            setPhase(Phase.FAILED);
        }
    }

    final void unload() {
        // Does nothing when no plugin is held and never changes the phase.
        if (plugin == null) return;
        registry.unregister(this);
        try {
            plugin.onDetach();
        } catch (Throwable t) {
            LOG.error("Plugin {} onDetach failed: {}", getUidOrPlaceholder(), t.getMessage(), t);
        }
        closeClassLoader(plugin);
        indicators.clear();
        plugin = null;
    }

    private void loadIndicators() {
        indicators.clear();
        IIndicator[] defined = plugin.defineIndicators();
        // A null indicator array leaves the list empty; the plugin is still registered.
        if (defined == null) return;
        for (IIndicator ind : defined) {
            indicators.add(new IndicatorWrap(this, ind));
        }
    }

    private static void closeClassLoader(IPlagin plagin) {
        ClassLoader cl = plagin.getClass().getClassLoader();
        // Only a URLClassLoader is closed; other loaders are left as they are, and close failures
        // are ignored.
        if (cl instanceof URLClassLoader url) {
            try {
                url.close();
            } catch (Throwable ignored) {
            }
        }
    }

    static long getLastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            // An unreadable file time is reported as 0.
            return 0L;
        }
    }

    private String getUidOrPlaceholder() {
        return plugin == null ? "(no plagin)" : plugin.getUID();
    }

    public final class WrapState extends StateContainer.ContainerState {
        public final String uid;
        public final Path path;
        public final StringState.StringStateState stringState;
        public final StringState.StringStateState errorState;

        protected WrapState() {
            super();
            // The snapshot copies uid, path and the child states at creation time; uid is null
            // while no plugin is loaded.
            uid = plugin == null ? null : plugin.getUID();
            path = PluginWrap.this.path;
            stringState = stateField.getState();
            errorState = errorField.getState();
        }
    }

    public final class WrapChanges extends StateContainer.ContainerChanges {
        public final StringState.StringStateChanges stateChanges;
        public final StringState.StringStateChanges errorChanges;

        protected WrapChanges(WrapState currState, WrapState lastState) {
            super(currState, lastState);
            // Phase and error are diffed separately, and hasChanged reports a change if either
            // diff or the base container diff changed.
            stateChanges = stateField.getChanges(currState.stringState, lastState.stringState);
            errorChanges = errorField.getChanges(currState.errorState, lastState.errorState);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || stateChanges.hasChanged() || errorChanges.hasChanged();
        }

        private WrapState getCurrentState() {
            return (WrapState) super.getCurrState();
        }

        private WrapState getPreviousState() {
            return (WrapState) super.getLastState();
        }
    }

    @Override
    protected State.ItemState initState() {
        return new WrapState();
    }

    private WrapState getStateSnapshot() {
        return (WrapState) super.getState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState currState, State.ItemState lastState) {
        return new WrapChanges((WrapState) currState, (WrapState) lastState);
    }

    private WrapChanges createChanges(State.ItemState currState, State.ItemState lastState) {
        return new WrapChanges((WrapState) currState, (WrapState) lastState);
    }

    public static final class WrapChanger extends StateChanger<PluginWrap> {
        public WrapChanger(PluginWrap module) {
            super(module);
        }

        private WrapChanges getWrapChanges() {
            return (WrapChanges) super.getChanges();
        }
    }

    private WrapChanger createChanger() {
        return new WrapChanger(this);
    }

    @Override
    public WrapState getState() {
        // Safe cast because initState always builds a WrapState.
        return (WrapState) super.getState();
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState currState, State.ItemState lastState) {
        return new WrapChanges((WrapState) currState, (WrapState) lastState);
    }
}
