/*
 * Holds a mutable state that hands out cached frozen snapshots, and cached diffs between
 * snapshots, keyed by a session counter. Every change through a StateValue or updateSession
 * advances the session. getState and the diff cache compare their saved session with the current
 * one, so an advance discards the cached snapshot and diffs, and the next call rebuilds them
 * through initState or initChanges. Change notifications go through onStateChanged, which bumps
 * the session and then calls each registered StateChangeCallback in order of registration.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Базовый класс состояния
 */
public abstract class State implements IState {

    public State() {

    }

    /* *************************************************************************
     *                          CURRENT STATE SESSION
     /* *************************************************************************/

    private long mSession = Long.MIN_VALUE;

    @Override
    public long getSession() {
        return mSession;
    }

    /* *************************************************************************
     *                          STATE INDEX
     /* *************************************************************************/

    private int mStateIndex = 0;

    public int getStateIndex() {
        return mStateIndex;
    }

    /**
     * Post-increment returns the index the new snapshot gets and then advances, so the first
     * ItemState built receives 0 and the field becomes 1.
     */
    private int incStateIndex() {
        return mStateIndex++;
    }

    /* *************************************************************************
     *                          CACHING METHODS
     /* *************************************************************************/

    private static final int CACHE_CAHNGES_CAPACITY = 5;
    /**
     * Session at which the cached snapshot was built; getState compares it with the current
     * session to decide whether both caches are stale.
     */
    private long mSavedSessionForCache = Long.MIN_VALUE;
    /**
     * Fixed-size diff cache filled from slot 0 upward with no gaps, so the first null slot marks
     * the end of the used entries.
     */
    private final ItemChanges[] mCacheChanges = new ItemChanges[CACHE_CAHNGES_CAPACITY];
    private ItemState mCacheState;

    private void cleanCacheChanges() {
        for (int i = 0; i < CACHE_CAHNGES_CAPACITY; i++) {
            mCacheChanges[i] = null;
        }
    }

    /**
     * Drops the cached snapshot and every cached diff, so the next getState calls initState again.
     */
    protected void cleanCacheState() {
        mCacheState = null;
        cleanCacheChanges();
    }

    @Override
    public void updateSession() {
        cleanCacheState();

        // Wraps back to Long.MIN_VALUE just before Long.MAX_VALUE, so the counter never overflows;
        // after a wrap, session numbers start repeating.
        mSession++;
        if (mSession >= 9223372036854775806L) {
            mSession = Long.MIN_VALUE;
        }
    }

    /**
     * Besides clearing, bumps the session so that snapshots handed out earlier no longer match the
     * current session.
     */
    public void cleanCache() {
        cleanCacheState();
        updateSession();
    }

    /* *************************************************************************
     *                      STATE CHANGE CALLBACK
     /* *************************************************************************/

    private StateChangeCallback[] mStateChangeCallbacks;

    public int sizesStateChangeCallback() {
        if (mStateChangeCallbacks == null) {
            return 0;
        }
        return mStateChangeCallbacks.length;
    }

    /**
     * Builds a new array one longer on each call; the same callback may be registered more than
     * once and is then called once per registration.
     */
    public void addStateChangeCallback(StateChangeCallback callback) {
        if (mStateChangeCallbacks == null) {
            mStateChangeCallbacks = new StateChangeCallback[]{callback};
        } else {
            int len = mStateChangeCallbacks.length;
            StateChangeCallback[] list = new StateChangeCallback[len + 1];
            System.arraycopy(mStateChangeCallbacks, 0, list, 0, len);
            list[len] = callback;
            mStateChangeCallbacks = list;
        }
    }

    /**
     * Matching is by identity; if a callback was added twice, every copy is removed and the new
     * array is trimmed to the callbacks that remain.
     */
    public void removeStateChangeCallback(StateChangeCallback callback) {
        if (mStateChangeCallbacks == null) {
            return;
        }
        // The first pass only checks presence, so the array is left untouched when the callback is
        // absent.
        boolean exists = false;
        for (StateChangeCallback chCb : mStateChangeCallbacks) {
            if (chCb == callback) {
                exists = true;
                break;
            }
        }

        if (!exists) {
            return;
        }
        StateChangeCallback[] list = new StateChangeCallback[mStateChangeCallbacks.length - 1];
        int i = 0;
        for (StateChangeCallback chCb : mStateChangeCallbacks) {
            if (chCb != callback) {
                list[i++] = chCb;
            }
        }
        mStateChangeCallbacks = Arrays.copyOf(list, i);

    }

    /**
     * Bumps the session before notifying, so callbacks that call getState already receive a fresh
     * snapshot that includes the change.
     */
    protected void onStateChanged(StateChangeEvent event) {
        updateSession();

        if (mStateChangeCallbacks == null) {
            return;
        }
        // The loop walks the array read at its start, so callbacks added or removed during
        // notification take effect from the next event.
        for (StateChangeCallback chCb : mStateChangeCallbacks) {
            chCb.onStateChanged(event);
        }
    }

    /**
     * Оповещение о том, что значение {@code StateValue} изменилось
     *
     * @param stateValue значение имеющее новое значение
     * @param oldValue   старое значение
     * @param newValue   новое значение
     */
    void onStateValueChanged(StateValue stateValue, Object oldValue, Object newValue) {
        // Reached from StateValue.onChange; the new event starts with a target chain holding only
        // this state.
        StateChangeEvent event = new StateChangeEvent(this, stateValue, oldValue, newValue);
        onStateChanged(event);
    }

    /* *************************************************************************
     *                          STATE
     /* *************************************************************************/

    /**
     * Замороженное состояние.
     */
    public abstract class ItemState implements IItemState {

        /**
         * Session of the owner when this snapshot was frozen; diffs use it as part of their cache
         * key.
         */
        private final long mSession;
        private final int mStateIndex;

        /**
         * Takes the owner's current session and the next state index, so each snapshot built gets
         * a distinct index.
         */
        protected ItemState() {
            this.mSession = State.this.getSession();
            this.mStateIndex = incStateIndex();
        }

        @Override
        public State getOwner() {
            return State.this;
        }

        @Override
        public long getSession() {
            return mSession;
        }

        public int getStateIndex() {
            return mStateIndex;
        }
    }

    protected abstract ItemState initState();

    /**
     * Returns the same snapshot object for every call within one session; the first call after the
     * session changes clears both caches and builds a new snapshot through initState.
     */
    @Override
    public ItemState getState() {
        long session = getSession();
        if (mSavedSessionForCache != session) {
            cleanCacheState();
            mSavedSessionForCache = session;
        }
        if (mCacheState == null) {
            mCacheState = initState();
        }
        return mCacheState;
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject();
    }

    @Override
    public void fromJSON(JSONObject json) {
        // do nothing
    }

    /* *************************************************************************
     *                          CHANGES
     /* *************************************************************************/

    /**
     * Различие между двумя состояниями.
     */
    public abstract class ItemChanges implements IItemChanges {

        /**
         * Session of the owner when the diff was built, separate from the sessions of the two
         * snapshots it compares.
         */
        private final long mSession;

        private final ItemState mCurrState;
        private final long mCurrStateSession;

        private final ItemState mLastState;
        private final long mLastStateSession;


        /**
         * Records both snapshot sessions up front; getChanges matches cached diffs by these two
         * values.
         */
        protected ItemChanges(ItemState currState, ItemState lastState) {
            mSession = State.this.getSession();

            mCurrStateSession = currState.getSession();
            mLastStateSession = lastState.getSession();

            mCurrState = currState;
            mLastState = lastState;
        }

        /**
         * The base diff reports no change; subclasses add their own checks and combine them with
         * this result.
         */
        @Override
        public boolean hasChanged() {
            return false;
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
    }

    /**
     * Инициализация различий между {@code currState} и {@code lastState}.
     *
     * @param currState текущее сохраненное состояние;
     * @param lastState предыдущее сохраненное состояние;
     * @return различия
     */
    protected abstract ItemChanges initChanges(ItemState currState, ItemState lastState);

    /**
     * Returns a cached diff whose current and last sessions both match, otherwise builds one in
     * the first empty slot. Example: with all five slots holding other pairs, the whole cache is
     * cleared and the new diff goes into slot 0, so the older diffs are rebuilt on their next
     * request.
     */
    public ItemChanges getChanges(ItemState currState, ItemState lastState) {
        int firstFree = -1;
        for (int i = 0; i < CACHE_CAHNGES_CAPACITY; i++) {
            // Slots fill in order, so a null slot means no later slot holds a diff and the search
            // can stop there.
            if (mCacheChanges[i] == null) {
                firstFree = i;
                break;
            }
            if (mCacheChanges[i] != null
                    && mCacheChanges[i].getCurrSession() == currState.getSession()
                    && mCacheChanges[i].getLastSession() == lastState.getSession()) {
                return mCacheChanges[i];
            }
        }
        if (firstFree < 0) {
            cleanCacheChanges();
            firstFree = 0;
        }

        mCacheChanges[firstFree] = initChanges(currState, lastState);
        return mCacheChanges[firstFree];
    }

    /**
     * A null lastState compares the current snapshot with itself.
     */
    public ItemChanges getChanges(ItemState lastState) {
        ItemState state;
        if (lastState == null) {
            state = getState();
        } else {
            state = lastState;
        }
        return getChanges(getState(), state);
    }
}
