/*
 * Child list whose membership is mirrored into its parent container's child states. Added states
 * therefore forward their change events through the container, and removed states stop doing so.
 */
package org.cydebex.core.state;

public class StateContainerChildList<T extends State> extends StateChildList<T> {

    public StateContainerChildList(StateContainer container) {
        super(container);
    }

    @Override
    public StateContainer getParent() {
        return (StateContainer) super.getParent();
    }

    // ****************** [BEGIN] ADD ***************************

    @Override
    protected void onAdded(T state) {
        super.onAdded(state);
        // Runs before StateChildList bumps the parent's session.
        getParent().addChildState(state);
    }

    // ****************** [END] ADD *****************************

    // ****************** [BEGIN] REMOVE ************************

    @Override
    protected void onRemoved(T state) {
        super.onRemoved(state);
        getParent().removeChildState(state);
    }

    // ****************** [END] REMOVE **************************
}
