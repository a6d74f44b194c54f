package org.cydebex.core.state;

/**
 * Frame management service to create frames based on data from a particular source.
 *
 * @param <S> source class type
 * @param <F> frame class type
 */
public abstract class FrameManager<S extends StateGroup, F extends Frame> {

    /**
     * Serializes frame creation and the update of the last frame.
     */
    protected final Object mLocked = new Object();
    private F mLastFrame;

    public F getLastFrame() {
        return mLastFrame;
    }

    /**
     * Create frame implementation.
     *
     * @param state current states
     * @param changes state changes
     * @return frame snapshot
     */
    protected abstract F createFrame(StateContainer.ContainerState state, StateContainer.ContainerChanges changes);

    /**
     * Create frame implementation.
     *
     * @param source data source
     * @return frame snapshot
     */
    protected abstract F createIfChangesMethod(S source);

    /**
     * Creating a new frame if the source contains new data
     *
     * @param source information object for which you should create a frame
     * @return frame snapshot
     */
    public F createIfChanges(S source) {
        synchronized (mLocked) {
            // The last frame is replaced by whatever createIfChangesMethod returns, including
            // null.
            return mLastFrame = createIfChangesMethod(source);
        }
    }
}
