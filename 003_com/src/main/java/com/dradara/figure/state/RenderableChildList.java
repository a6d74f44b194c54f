/*
 * Child list owned by a Layer that links each added Unit to that Layer and unlinks it on removal.
 * Both paths tell the Unit about the Layer through onChildAdded or onChildRemoved and then call
 * updateSession on the Layer. It also offers identity-based index lookup, single-step reordering
 * and a reset of every child.
 */
package com.dradara.figure.state;

import java.util.Iterator;

import com.dradara.layer.Layer;
import com.dradara.layer.Unit;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateContainerChildList;

public class RenderableChildList<T extends Unit> extends StateContainerChildList {
    public RenderableChildList(final Layer editor) {
        super(editor);
    }

    @Override
    public StateContainer getParent() {
        // The owner is cast to Layer, so this list assumes it was built with the Layer passed to
        // the constructor.
        return (Layer) super.getParent();
    }

    private Layer getEditor() {
        return (Layer) super.getParent();
    }

    private void addItem(final T t) {
        super.onAdded(t);
        // A Unit that already has a parent stays in the list but is not reparented or notified,
        // and the session is not updated.
        if (t.getParent() != null) {
            return;
        }
        t.setParent(this.getEditor());
        // The Layer itself is passed as the argument, so a LayerContainerState records the Layer's
        // size as a child state.
        t.onChildAdded(this.getEditor());
        this.getEditor().updateSession();
    }

    private void removeItem(final T t) {
        // Order matters: base removal, then notification while the parent link still exists, then
        // clearing the parent, then the session update.
        super.onRemoved(t);
        t.onChildRemoved(this.getEditor());
        t.setParent(null);
        this.getEditor().updateSession();
    }

    private int indexOfItem(final T t) {
        for (int i = 0; i < this.size(); ++i) {
            // Compares by identity, not equals, and returns -1 when the Unit is absent.
            if (this.get(i) == t) {
                return i;
            }
        }
        return -1;
    }

    private boolean moveUp(final T t) {
        final int indexOfItem;
        // False when the Unit is first or missing, or when moveTo refuses the move.
        if ((indexOfItem = this.indexOfItem(t)) > 0 && this.moveTo(indexOfItem, indexOfItem - 1)) {
            return true;
        }
        return false;
    }

    private boolean moveDown(final T t) {
        final int indexOfItem;
        // False when the Unit is missing or already last, or when moveTo refuses the move.
        if ((indexOfItem = this.indexOfItem(t)) >= 0 && indexOfItem < this.size() - 1 && this
                .moveTo(indexOfItem, indexOfItem + 1)) {
            return true;
        }
        return false;
    }

    public final void refreshAll() {
        final Iterator iterator = this.iterator();
        while (iterator.hasNext()) {
            ((Unit) iterator.next()).reset();
        }
    }

    @Override
    protected void onRemoved(final State state) {
        final T t = (T) state;
        super.onRemoved(t);
        t.onChildRemoved(this.getEditor());
        t.setParent(null);
        this.getEditor().updateSession();
    }

    @Override
    protected void onAdded(final State state) {
        final T t = (T) state;
        super.onAdded(t);
        if (t.getParent() != null) {
            return;
        }
        t.setParent(this.getEditor());
        t.onChildAdded(this.getEditor());
        this.getEditor().updateSession();
    }
}
