package com.dradara.clip.indicator;

import com.dradara.plugin.build.PluginLoader;
import com.dradara.plugin.indicator.PluginContextImpl;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.core.io.file.FileOps;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;
import com.dradara.sdk.db.PluginDatabase;

import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;

import org.cydebex.core.state.LongState;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StringState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime wrapper for a single plugin JAR.
 *
 * <h3>Lifecycle</h3>
 * <pre>{@code
 *   DISCOVERED ─load()→ LOADING ─success→ ACTIVE ─reload()→ RELOADING ─success→ ACTIVE
 *                          │                                     │
 *                          └─failure→ FAILED                     └─failure→ FAILED
 * enable() moves DISABLED back to ACTIVE.
 * }</pre>
 *
 * <h3>Responsibilities</h3>
 * <ul>
 *   <li>Hold the loaded {@link IPlagin} instance and its {@link PluginDatabase}.</li>
 *   <li>Manage the lifecycle phases of the JAR (load / reload / unload).</li>
 *   <li>Expose the list of {@link IndicatorWrap}s published by {@code defineIndicators()}.</li>
 *   <li>Surface last error / phase for diagnostics and UI display.</li>
 * </ul>
 */
public class PluginWrap extends StateContainer implements Iterable<IndicatorWrap> {

    private static final Logger LOG = LoggerFactory.getLogger(PluginWrap.class);

    // ---- Phase enum --------------------------------------------------------

    /** Lifecycle phases, stored by name in a {@link StringState}. */
    public enum Phase {
        DISCOVERED,
        LOADING,
        ACTIVE,
        DISABLED,
        FAILED,
        RELOADING
    }

    // ---- Constants ---------------------------------------------------------

    /** Prefix for plugin-level keys: {@code Plagin.}. */
    public static final String PLUGIN_KEY_PREFIX = "Plagin.";

    /** Prefix for plugin-level action keys: {@code Plagin.Action.}. */
    public static final String ACTION_KEY_PREFIX = PLUGIN_KEY_PREFIX + "Action.";

    // ---- State -------------------------------------------------------------

    private final PluginRegistry manager;
    private final Path jarPath;
    private long lastJarMtime;

    private IPlagin plugin;
    private final ArrayList<IndicatorWrap> indicators = new ArrayList<>();
    private PluginDatabase database;

    /** Lifecycle phase, stored as enum name for state-friendly serialization. */
    private final StringState phaseState = new StringState(Phase.DISCOVERED.name());
    /** Most recent error message; null means "no error". */
    private final StringState errorState = new StringState(null);
    /** Wall-clock millis when {@code ACTIVE} was last reached. */
    private final LongState loadedAtState = new LongState();

    // ---- Construction ------------------------------------------------------

    /**
     * Creates a wrap for a plugin JAR; the plugin itself is loaded later.
     *
     * @param manager owning manager
     * @param jarPath path of the plugin JAR
     */
    public PluginWrap(PluginRegistry manager, Path jarPath) {
        this.manager = manager;
        this.jarPath = jarPath;
        addChildState(phaseState, errorState, loadedAtState);
    }

    // ---- Accessors ---------------------------------------------------------

    public PluginRegistry getManager() {
        return manager;
    }

    /** The loaded plugin instance, or {@code null} if none is loaded. */
    public IPlagin getPlagin() {
        return plugin;
    }

    /** Path of the plugin JAR. */
    public Path getJarPath() {
        return jarPath;
    }

    /** Last observed JAR {@code mtime} (epoch millis). */
    public long getLastJarMtime() {
        return lastJarMtime;
    }

    /** Plugin database wrapper, or {@code null} if none is set. */
    public PluginDatabase getDatabase() {
        return database;
    }

    public void setDatabase(PluginDatabase database) {
        this.database = database;
    }

    /** Current lifecycle phase. */
    public Phase getPhase() {
        String name = phaseState.get();
        // A null phase reads as DISCOVERED; a stored name that is not a Phase constant makes
        // valueOf throw IllegalArgumentException.
        return name == null ? Phase.DISCOVERED : Phase.valueOf(name);
    }

    public void setPhase(Phase phase) {
        // Passing null clears the phase, which getPhase() then reports as DISCOVERED.
        phaseState.set(phase == null ? null : phase.name());
    }

    /** Last error message or {@code null}. */
    public String getLastError() {
        return errorState.get();
    }

    /** Wall-clock millis when {@link Phase#ACTIVE} was last reached, or 0. */
    public long getLoadedAtMs() {
        Long l = loadedAtState.get();
        return l == null ? 0L : l;
    }

    /**
     * Number of indicators the plugin's {@code defineIndicators()} publishes.
     * 0 if not yet loaded.
     */
    public int getIndicatorCount() {
        return indicators.size();
    }

    // ---- Iterator<IndicatorWrap> ------------------------------------------------

    @Override
    public Iterator<IndicatorWrap> iterator() {
        return indicators.iterator();
    }

    // ---- Lifecycle helpers -------------------------------------------------

    /** Marks this wrap disabled without releasing the JAR / ClassLoader. */
    private void markDisabled() {
        setPhase(Phase.DISABLED);
    }

    /** Re-activates a disabled plugin and clears its last error. */
    public final void enable() {
        // Only DISABLED is changed; calling this in FAILED or any other phase does nothing.
        if (getPhase() == Phase.DISABLED) {
            setPhase(Phase.ACTIVE);
            errorState.set((String) null);
        }
    }

    /**
     * Reloads the plugin in place:
     * <ol>
     *   <li>Unregister the current plugin via {@link PluginRegistry#unregister(PluginWrap)},
     *       detach it and close its {@link URLClassLoader}.</li>
     *   <li>Load a fresh instance via {@link PluginLoader}.</li>
     *   <li>Reload the indicator list from {@code defineIndicators()}.</li>
     *   <li>Register with the manager and attach the plugin.</li>
     * </ol>
     *
     * <p>Failures are logged and leave the wrap in {@link Phase#FAILED}.
     */
    public final void reload() {
        // RELOADING is set and the old error is cleared before any work, so observers see the
        // attempt even if it fails at once.
        setPhase(Phase.RELOADING);
        errorState.set((String) null);
        try {
            if (plugin != null) {
                // Teardown runs in this order: unregister, then onDetach, then close the loader.
                // The manager stops routing to the plugin before its classes become unloadable.
                manager.unregister(this);
                try {
                    plugin.onDetach();
                } catch (Throwable t) {
                    // A failing onDetach is only logged, so the old ClassLoader is still closed
                    // and the reload goes on.
                    LOG.error("Plugin {} onDetach failed: {}", currentUid(), t.getMessage(), t);
                }
                closeClassLoader(plugin);
                indicators.clear();
                plugin = null;
            }

            FileOps.prepare(jarPath);

            PluginLoader loader = new PluginLoader();
            plugin = loader.loadPlugin(jarPath);
            // The mtime is recorded only after a successful load; if reading it fails, 0 is
            // stored.
            this.lastJarMtime = lastModifiedMillis(jarPath);

            loadIndicators();
            // Indicators are built before register(), so the manager sees the full list when it
            // registers the wrap.
            manager.register(this);
            plugin.onAttach(new PluginContextImpl(plugin.getUID()));

            loadedAtState.set(System.currentTimeMillis());
            setPhase(Phase.ACTIVE);
        } catch (Throwable t) {
            LOG.error("PlaginWrap.reload failed for {}: {}", jarPath, t.getMessage(), t);
            // The stored error is the simple class name and message, e.g. "IOException: denied"; a
            // null message shows as "null".
            errorState.set(t.getClass().getSimpleName() + ": " + t.getMessage());
            setPhase(Phase.FAILED);
        }
    }

    /** Loads the plugin from the configured JAR. */
    final void load() {
        // Same sequence as the load half of reload(), without the teardown; calling it while a
        // plugin is loaded replaces the field without detaching the old instance.
        setPhase(Phase.LOADING);
        errorState.set((String) null);
        try {
            FileOps.prepare(jarPath);
            PluginLoader loader = new PluginLoader();
            plugin = loader.loadPlugin(jarPath);
            this.lastJarMtime = lastModifiedMillis(jarPath);
            loadIndicators();
            manager.register(this);
            plugin.onAttach(new PluginContextImpl(plugin.getUID()));
            loadedAtState.set(System.currentTimeMillis());
            setPhase(Phase.ACTIVE);
        } catch (Throwable t) {
            LOG.error("PlaginWrap.load failed for {}: {}", jarPath, t.getMessage(), t);
            errorState.set(t.getClass().getSimpleName() + ": " + t.getMessage());
            setPhase(Phase.FAILED);
        }
    }

    /** Unregisters and detaches the plugin, closes its ClassLoader and clears the indicators. */
    final void unload() {
        // With no plugin loaded this does nothing; the phase is never changed here.
        if (plugin == null) return;
        manager.unregister(this);
        try {
            plugin.onDetach();
        } catch (Throwable t) {
            LOG.error("Plugin {} onDetach failed: {}", currentUid(), t.getMessage(), t);
        }
        closeClassLoader(plugin);
        indicators.clear();
        plugin = null;
    }

    private void loadIndicators() {
        indicators.clear();
        // A null result leaves the list empty; a null element would fail inside the IndicatorWrap
        // constructor.
        IIndicator[] defined = plugin.defineIndicators();
        if (defined == null) {
            return;
        }
        for (IIndicator indicator : defined) {
            indicators.add(new IndicatorWrap(this, indicator));
        }
    }


    private static void closeClassLoader(IPlagin plagin) {
        ClassLoader cl = plagin.getClass().getClassLoader();
        // Only URLClassLoaders can be closed; plugins loaded through other loaders keep their
        // loader open.
        if (!(cl instanceof URLClassLoader)) {
            return;
        }
        try {
            ((URLClassLoader) cl).close();
        } catch (Throwable t) {
            // Closing is best-effort; failures are ignored.
        }
    }

    private static long lastModifiedMillis(Path p) {
        try {
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            // An unreadable file reports 0, which is the same value used for "never loaded".
            return 0L;
        }
    }

    private String currentUid() {
        return plugin == null ? "(no plagin)" : plugin.getUID();
    }

    public class PluginWrapState extends ContainerState {
        public final String uid;
        public final Path jarPath;
        public final StringState.StringStateState phaseState;
        public final StringState.StringStateState errorState;

        protected PluginWrapState() {
            super();
            // This is a snapshot taken at construction time; uid is null while no plugin is
            // loaded.
            this.uid = plugin == null ? null : plugin.getUID();
            this.jarPath = PluginWrap.this.jarPath;
            this.phaseState = PluginWrap.this.phaseState.getState();
            this.errorState = PluginWrap.this.errorState.getState();
        }
    }

    public final class PluginWrapChanges extends ContainerChanges {
        public final StringState.StringStateChanges phaseChanges;
        public final StringState.StringStateChanges errorChanges;

        protected PluginWrapChanges(PluginWrapState currState, PluginWrapState lastState) {
            super(currState, lastState);
            this.phaseChanges = PluginWrap.this.phaseState.getChanges(currState.phaseState, lastState.phaseState);
            this.errorChanges = PluginWrap.this.errorState.getChanges(currState.errorState, lastState.errorState);
        }

        @Override
        public final boolean hasChanged() {
            // Only phase and error changes are tracked here; loadedAtState changes count only
            // through super.
            return super.hasChanged() || phaseChanges.hasChanged() || errorChanges.hasChanged();
        }

        @Override
        public final PluginWrapState getCurrState() {
            return (PluginWrapState) super.getCurrState();
        }

        @Override
        public final PluginWrapState getLastState() {
            return (PluginWrapState) super.getLastState();
        }

    }

    @Override
    protected State.ItemState initState() {
        return new PluginWrapState();
    }

    @Override
    public PluginWrapState getState() {
        return (PluginWrapState) super.getState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState currState, State.ItemState lastState) {
        return new PluginWrapChanges((PluginWrapState) currState, (PluginWrapState) lastState);
    }

    private PluginWrapChanges newChanges(State.ItemState currState, State.ItemState lastState) {
        return new PluginWrapChanges((PluginWrapState) currState, (PluginWrapState) lastState);
    }

    public static final class PluginWrapChanger extends StateChanger<PluginWrap> {
        public PluginWrapChanger(PluginWrap item) {
            super(item);
        }

        private PluginWrapChanges currentChanges() {
            return (PluginWrapChanges) super.getChanges();
        }

    }

    private PluginWrapChanger newChanger() {
        return new PluginWrapChanger(this);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState currState, State.ItemState lastState) {
        return new PluginWrapChanges((PluginWrapState) currState, (PluginWrapState) lastState);
    }

}
