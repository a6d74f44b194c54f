/*
 * Builds frames from a state group through a subclass hook and keeps the most recent one.
 * createIfChanges runs the hook under mLocked and stores whatever it returns, null included, as
 * lastFrame.
 */
package org.cydebex.core.state;

public abstract class FrameManager<S extends StateGroup, F extends Frame> {
    protected final Object mLocked = new Object();
    private F lastFrame;

    public F getLastFrame() {
        return lastFrame;
    }

    protected abstract F createFrame(StateContainer.ContainerState state, StateContainer.ContainerChanges changes);

    protected abstract F createIfChangesMethod(S screen);

    public F createIfChanges(S screen) {
        synchronized (mLocked) {
            return lastFrame = createIfChangesMethod(screen);
        }
    }
}
