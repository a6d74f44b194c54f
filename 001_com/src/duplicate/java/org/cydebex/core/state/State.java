/*
 * Base for observable state objects that count changes with a session number and cache snapshots
 * per session. Any change goes through onStateChanged, which bumps the session, drops the cached
 * snapshot and the cached change objects, then calls every registered callback. getState builds a
 * snapshot through initState at most once per session. getChanges builds a comparison of two
 * snapshots through initChanges and keeps up to five of them, keyed by the pair of snapshot
 * sessions.
 */
package org.cydebex.core.state;

import java.util.Arrays;

import org.json.JSONObject;

public abstract class State implements IState {

    private static final int CHANGES_CACHE_SIZE = 5;

    /**
     * Both start equal, so the first getState keeps the empty cache and simply builds a snapshot;
     * after that, cachedSession records which session the cached snapshot belongs to.
     */
    private long session = Long.MIN_VALUE;
    private long cachedSession = Long.MIN_VALUE;

    private StateChangeCallback[] callbacks;
    private ItemState cachedState;

    /**
     * Counts the snapshots built by this owner; the post-increment gives the first snapshot index
     * 0.
     */
    private int stateIndex = 0;

    @Override
    public long getSession() {
        return session;
    }

    public int getStateIndex() {
        return stateIndex;
    }

    private int nextStateIndex() {
        return stateIndex++;
    }

    private void clearChangesCache() {
        for (int i = 0; i < CHANGES_CACHE_SIZE; i++) {
            changesCache[i] = null;
        }
    }

    protected void cleanCacheState() {
        cachedState = null;
        clearChangesCache();
    }

    @Override
    public void updateSession() {
        // The caches are dropped before the counter moves, so nothing from the old session
        // survives.
        cleanCacheState();
        session++;
        // Wraps before the counter can overflow: it never keeps Long.MAX_VALUE - 1 or above, and
        // jumps back to Long.MIN_VALUE instead.
        if (session >= (Long.MAX_VALUE - 1)) {
            session = Long.MIN_VALUE;
        }
    }

    /**
     * Forces a new session, so the next getState builds a fresh snapshot and getChanges starts
     * from an empty cache.
     */
    public void cleanCache() {
        this.cleanCacheState();
        this.updateSession();
    }

    public int sizesStateChangeCallback() {
        return this.callbacks == null ? 0 : this.callbacks.length;
    }

    /**
     * Copy-on-write: a new array is built on each call, and the same callback added twice is
     * stored twice and called twice.
     */
    public void addStateChangeCallback(StateChangeCallback callback) {
        if (callbacks == null) {
            callbacks = new StateChangeCallback[]{callback};
            return;
        }
        int len = callbacks.length;
        StateChangeCallback[] arr = new StateChangeCallback[len + 1];
        System.arraycopy(callbacks, 0, arr, 0, len);
        arr[len] = callback;
        callbacks = arr;
    }

    /**
     * Removes every occurrence by reference. The array shrinks by the number of occurrences
     * removed.
     */
    public void removeStateChangeCallback(StateChangeCallback callback) {
        if (callbacks == null) {
            return;
        }
        boolean found = false;
        for (StateChangeCallback cb : callbacks) {
            if (cb == callback) {
                found = true;
                break;
            }
        }
        if (!found) {
            return;
        }
        // Sized for one removal, then trimmed to what was kept, e.g. [a, b, a] minus a gives an
        // array of 2 holding b, which is cut to [b]; removing the last callback leaves an empty
        // array, not null.
        StateChangeCallback[] arr = new StateChangeCallback[callbacks.length - 1];
        int index = 0;
        for (StateChangeCallback cb : callbacks) {
            if (cb != callback) {
                arr[index++] = cb;
            }
        }
        callbacks = Arrays.copyOf(arr, index);
    }

    protected void onStateChanged(StateChangeEvent event) {
        // The session moves before the callbacks run, so a callback that calls getState gets a
        // snapshot of the new values. The loop reads the callbacks array once, so callbacks added
        // or removed during dispatch take effect from the next event.
        updateSession();
        if (callbacks != null) {
            for (StateChangeCallback callback : callbacks) {
                callback.onStateChanged(event);
            }
        }
    }

    void notifyStateChanged(StateValue stateValue, Object oldValue, Object newValue) {
        onStateChanged(new StateChangeEvent(this, stateValue, oldValue, newValue));
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject();
    }

    @Override
    public void fromJSON(JSONObject json) {
    }

    /**
     * Called by getState only when no snapshot is cached for the current session.
     */
    protected abstract ItemState initState();

    public abstract class ItemState implements IItemState {
        private final int stateIndex;
        private final long session;

        protected ItemState() {
            // Records the owner's session at build time; it later serves as this snapshot's key in
            // the change cache.
            session = State.this.getSession();
            stateIndex = nextStateIndex();
        }

        public State getOwner() {
            return State.this;
        }

        public long getSession() {
            return session;
        }

        public int getStateIndex() {
            return stateIndex;
        }
    }

    public abstract class ItemChanges implements IItemChanges {
        private final long session;
        private final long currSession;
        private final long lastSession;

        private final ItemState currState;
        private final ItemState lastState;

        protected ItemChanges(ItemState currState, ItemState lastState) {
            // session is the owner's session when the comparison is built; currSession and
            // lastSession come from the two snapshots and form the lookup key in getChanges.
            session = State.this.getSession();
            this.currSession = currState.getSession();
            this.lastSession = lastState.getSession();
            this.currState = currState;
            this.lastState = lastState;
        }

        public State getOwner() {
            return State.this;
        }

        public long getSession() {
            return session;
        }

        public long getCurrSession() {
            return currSession;
        }

        public long getLastSession() {
            return lastSession;
        }

        public ItemState getCurrState() {
            return currState;
        }

        public ItemState getLastState() {
            return lastState;
        }

        /**
         * The base comparison reports no change; subclasses add their own field checks with ||.
         */
        public boolean hasChanged() {
            return false;
        }
    }

    public ItemState getState() {
        long session = getSession();
        // A moved session invalidates the snapshot and the cached comparisons, e.g. after a change
        // the session goes from n to n + 1, and the next call rebuilds.
        if (cachedSession != session) {
            cleanCacheState();
            cachedSession = session;
        }
        if (cachedState == null) {
            cachedState = initState();
        }
        return cachedState;
    }

    /**
     * Field initializers of State run before any subclass constructor body, so this array already
     * exists if a subclass constructor triggers a change.
     */
    private final ItemChanges[] changesCache = new ItemChanges[CHANGES_CACHE_SIZE];

    protected abstract ItemChanges initChanges(ItemState currState, ItemState lastState);

    public ItemChanges getChanges(ItemState currState, ItemState lastState) {
        int cacheIndex = -1;
        // Slots fill from the front, so the first empty slot ends the search and becomes the
        // insertion point; a match goes by the two snapshot sessions only, not by snapshot
        // identity.
        for (int i = 0; i < CHANGES_CACHE_SIZE; i++) {
            if (changesCache[i] ==  null) {
                cacheIndex = i;
                break;
            }
            if (changesCache[i] != null
                    && changesCache[i].getCurrSession() == currState.getSession()
                    && changesCache[i].getLastSession() == lastState.getSession()) {
                return changesCache[i];
            }
        }
        if (cacheIndex < 0) {
            // When all five slots hold other pairs, the whole cache is dropped and the new
            // comparison goes to slot 0, so a sixth distinct pair leaves just one entry.
            clearChangesCache();
            cacheIndex = 0;
        }
        changesCache[cacheIndex] = initChanges(currState, lastState);
        return changesCache[cacheIndex];
    }

    public ItemChanges getChanges(ItemState state) {
        // With null, the current snapshot is compared with itself, which gives an equal session
        // pair; getState is called again for the first argument and returns the same cached
        // snapshot unless the session changed in between.
        if (state == null) {
            state = getState();
        }
        return getChanges(getState(), state);
    }
}
