package org.cydebex.core.state;

import org.json.JSONObject;

/**
 * Изменяемое состояние, которое создает неизменяемые снимки (ItemState)
 * и вычисляет изменения между ними (ItemChanges).
 */
public abstract class State implements IState {

    /**
     * Capacity of cached changes
     */
    private static final int CACHE_CAHNGES_CAPACITY = 5;

    /**
     * State Session value
     */
    private long mSession = Long.MIN_VALUE;

    /**
     * Saved session for cache
     */
    private long mSavedSessionForCache = Long.MIN_VALUE;

    /**
     * Callbacks on state has been changed
     */
    private StateChangeCallback[] mStateChangeCallbacks;

    /**
     * Cached state
     */
    private ItemState mCacheState;


    /**
     * The origin counter of states. It is private field with counting items of ItemState,
     * created for this State object.
     */
    private int mStateIndex = 0;

    /**
     * Small ring of recent ItemChanges keyed by the pair of snapshot sessions; it is cleared as a
     * whole once all five slots are taken.
     */
    private final ItemChanges[] mCacheChanges = new ItemChanges[CACHE_CAHNGES_CAPACITY];

    public State() {
    }

    @Override
    public long getSession() {
        return mSession;
    }

    public int getStateIndex() {
        return mStateIndex;
    }

    private int incStateIndex() {
        // Post-increment: the first snapshot gets index 0.
        return mStateIndex++;
    }

    private void cleanCacheChanges() {
        for (int i = 0; i < CACHE_CAHNGES_CAPACITY; i++) {
            mCacheChanges[i] = null;
        }
    }

    protected void cleanCacheState() {
        mCacheState = null;
        cleanCacheChanges();
    }

    /**
     * Every value change goes through here, so the cached snapshot and changes are dropped and the
     * next getState builds a fresh snapshot.
     */
    public void updateSession() {
        cleanCacheState();
        mSession++;
        // Wraps back to the minimum before it can overflow; sessions are compared only for
        // equality, so the wrap breaks no ordering.
        if (mSession >= Long.MAX_VALUE - 1) {
            mSession = Long.MIN_VALUE;
        }
    }

    /**
     * Clean cached state and changes and update the session.
     *
     * @see #updateSession()
     */
    public void cleanCache() {
        // updateSession also clears the caches, so this clears them twice; the session still
        // advances once.
        cleanCacheState();
        updateSession();
    }


    public int sizesStateChangeCallback() {
        if (mStateChangeCallbacks == null) {
            return 0;
        }
        return mStateChangeCallbacks.length;
    }

    /**
     * Add callback on changes into state. Callback is called when the state has been changed.
     *
     * @param callback instance of {@link StateChangeCallback}
     */
    public void addStateChangeCallback(StateChangeCallback callback) {
        // Copy-on-write array: a callback added during dispatch is not called in the current
        // round. Adding the same callback twice registers it twice.
        if (mStateChangeCallbacks == null) {
            mStateChangeCallbacks = new StateChangeCallback[]{callback};
        } else {
            int l = mStateChangeCallbacks.length;
            StateChangeCallback[] sC = new StateChangeCallback[l + 1];
            System.arraycopy(mStateChangeCallbacks, 0, sC, 0, l);
            sC[l] = callback;
            mStateChangeCallbacks = sC;
        }
    }

    /**
     * Remove callback from changes of state
     *
     * @param callback instance of {@link StateChangeCallback}
     * @see #addStateChangeCallback(StateChangeCallback callback)
     */
    public void removeStateChangeCallback(StateChangeCallback callback) {
        if (mStateChangeCallbacks == null) {
            return;
        }
        boolean founded = false;
        int count = 0;
        for (StateChangeCallback cb : mStateChangeCallbacks) {
            if (cb == callback) {
                founded = true;
                count++;
            }
        }
        if (!founded) {
            return;
        }
        // Every entry identical to callback is dropped, and the array is sized for all of them.
        int size = mStateChangeCallbacks.length - count;
        StateChangeCallback[] callbacks = new StateChangeCallback[size];
        int inc = 0;
        for (StateChangeCallback cb : mStateChangeCallbacks) {
            if (cb != callback) {
                callbacks[inc++] = cb;
            }
        }
        mStateChangeCallbacks = callbacks;
    }

    /**
     * Send event of state change
     *
     * @param event instance of {@link StateChangeEvent}
     */
    protected void onStateChanged(StateChangeEvent event) {
        // The session is bumped before callbacks run, so a callback that calls getState gets the
        // new values.
        updateSession();
        if (mStateChangeCallbacks == null) {
            return;
        }
        for (StateChangeCallback cb : mStateChangeCallbacks) {
            cb.onStateChanged(event);
        }
    }

    /**
     * Notify callbacks about changed value of this state
     *
     * @param stateValue changed value
     */
    void onStateValueChanged(StateValue stateValue, Object currValue, Object lastValue) {
        StateChangeEvent event = new StateChangeEvent(this, stateValue, currValue, lastValue);
        onStateChanged(event);
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject();
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {

    }

    /**
     * Immutable snapshot of the parent State, identified by the session and the index
     * given by its owner.
     */
    public abstract class ItemState implements IItemState {

        private final int mStateIndex;

        private final long mSession;

        protected ItemState() {
            // Records the owner's session at creation, which getChanges uses as a cache key.
            mSession = State.this.getSession();
            mStateIndex = State.this.incStateIndex();
        }

        @Override
        public State getOwner() {
            return State.this;
        }

        public long getSession() {
            return mSession;
        }

        public int getStateIndex() {
            return mStateIndex;
        }
    }

    /**
     * Differences between two states of the same parent State.
     */
    public abstract class ItemChanges implements IItemChanges {

        private final long mSession;

        private final long mCurrStateSession;

        private final long mLastStateSession;

        private final ItemState mCurrState;

        private final ItemState mLastState;

        /**
         * Create object that represents differences between two states, even if they are the same object.
         *
         * @param currState current state
         * @param lastState previous state
         */
        protected ItemChanges(ItemState currState, ItemState lastState) {
            mSession = State.this.getSession();
            mCurrStateSession = currState.getSession();
            mLastStateSession = lastState.getSession();
            mCurrState = currState;
            mLastState = lastState;
        }

        @Override
        public State getOwner() {
            return State.this;
        }

        @Override
        public long getSession() {
            return mSession;
        }

        @Override
        public long getCurrSession() {
            return mCurrStateSession;
        }

        @Override
        public long getLastSession() {
            return mLastStateSession;
        }

        @Override
        public ItemState getCurrState() {
            return mCurrState;
        }

        @Override
        public ItemState getLastState() {
            return mLastState;
        }

        @Override
        public boolean hasChanged() {
            return false;
        }

    }

    protected abstract ItemState initState();

    public ItemState getState() {

        long session = getSession();
        // The cached snapshot is valid only within one session; any change since the last call
        // discards it.
        if (mSavedSessionForCache != session) {
            cleanCacheState();
            mSavedSessionForCache = session;
        }
        if (mCacheState == null) {
            mCacheState = initState();
        }
        return mCacheState;
    }

    protected abstract ItemChanges initChanges(ItemState currState, ItemState lastState);

    public ItemChanges getChanges(ItemState currState, ItemState lastState) {
        // reuse cached changes for the same pair of sessions; reset the cache when it is full
        int emptyIndex = -1;
        // Slots fill from the front, so the first null ends the search; no cached entry sits after
        // it.
        for (int i = 0; i < CACHE_CAHNGES_CAPACITY; i++) {
            if (mCacheChanges[i] == null) {
                emptyIndex = i;
                break;
            }
            if (mCacheChanges[i] != null && //
                    mCacheChanges[i].getCurrSession() == currState.getSession() && //
                    mCacheChanges[i].getLastSession() == lastState.getSession()) {
                return mCacheChanges[i];
            }
        }
        // All slots are full and none matched: drop all five and start again at slot 0.
        if (emptyIndex < 0) {
            cleanCacheChanges();
            emptyIndex = 0;
        }

        mCacheChanges[emptyIndex] = initChanges(currState, lastState);
        return mCacheChanges[emptyIndex];
    }

    public ItemChanges getChanges(ItemState lastState) {
        // With no previous snapshot, the current one is compared with itself, so the changes
        // describe no differences.
        if (lastState == null) {
            lastState = getState();
        }
        return getChanges(getState(), lastState);
    }

}
