/*
 * Remembers the session and snapshot of one state at a point in time, and later reports whether
 * the state has changed since. hasChanged first compares sessions and only builds a diff through
 * State.getChanges when they differ; save moves the reference point to now.
 */
package org.cydebex.core.state;

/**
 * Watchdog for state changing
 */
public class StateChanger<T extends IState> {

    private final T mState;
    private long mSavedSession;
    private IState.IItemState mLastState;

    public StateChanger(T item) {
        this.mState = item;
        this.mSavedSession = item.getSession();
        this.mLastState = item.getState();
    }

    public T getItem() {
        return mState;
    }

    protected State.ItemChanges getChanges() {
        T item = getItem();
        // Both casts require the watched item to be a State subclass.
        return ((State) item).getChanges((State.ItemState) item.getState(), (State.ItemState) mLastState);
    }

    public boolean hasChanged() {
        T item = getItem();
        if (mSavedSession == item.getSession()) {
            return false;
        }

        State.ItemChanges changes = getChanges();
        return changes.hasChanged();
    }

    public void save() {
        mSavedSession = getItem().getSession();
        mLastState = getItem().getState();
    }
}
