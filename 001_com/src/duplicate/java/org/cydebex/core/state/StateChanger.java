/*
 * Remembers an item's session and snapshot at construction or at save, and later reports whether
 * the item has changed since then.
 */
package org.cydebex.core.state;

public class StateChanger<T extends IState> {
    private final T item;
    private long session;

    private IState.IItemState state;

    public StateChanger(T item) {
        this.item = item;
        this.session = item.getSession();
        this.state = item.getState();
    }

    public T getItem() {
        return item;
    }

    protected State.ItemChanges getChanges() {
        IState obj = getItem();
        IState.IItemState currState = obj.getState();
        // Compares the current snapshot against the saved one; the casts require the item to be a
        // State, and a ClassCastException is thrown otherwise.
        return ((State) obj).getChanges((State.ItemState) currState, (State.ItemState) state);
    }

    public boolean hasChanged() {
        IState obj = getItem();
        // An unchanged session means no change was notified, so the snapshot comparison is
        // skipped.
        if (session == obj.getSession()) {
            return false;
        }
        return getChanges().hasChanged();
    }

    public void save() {
        this.session = getItem().getSession();
        this.state = getItem().getState();
    }
}
