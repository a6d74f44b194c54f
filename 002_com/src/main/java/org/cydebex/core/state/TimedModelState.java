/*
 * Extends a model state with the created and updated timestamps, read from the model each time it
 * is set so they can be snapshotted and diffed with the rest of the state. The model must
 * implement IRowDateModel, because onSet casts it and reads both dates through attrTimed.
 */
package org.cydebex.core.state;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;

public abstract class TimedModelState<T extends Model> extends ModelState<T> {

    private final LongValue mCreatedDate;
    private final LongValue mUpdatedDate;

    public long getCreatedDate() {
        return mCreatedDate.get();
    }

    public long getUpdatedDate() {
        return mUpdatedDate.get();
    }

    public TimedModelState() {
        super();
        // Both dates start with no value and a default of 0.
        mCreatedDate = new LongValue(this, null, 0L);
        mUpdatedDate = new LongValue(this, null, 0L);
    }

    @Override
    protected void onSet(T oldModel, T newModel) {
        super.onSet(oldModel, newModel);
        // A null model clears both dates.
        if (newModel == null) {
            mCreatedDate.set(null);
            mUpdatedDate.set(null);
            return;
        }
        //noinspection ConstantConditions
        IRowDateModel rowModel = (IRowDateModel) get();
        // The cast above throws ClassCastException when the model does not implement
        // IRowDateModel.
        mCreatedDate.set(rowModel.attrTimed().attrCreated().get());
        mUpdatedDate.set(rowModel.attrTimed().attrUpdated().get());
    }

    public class TimedModelStateState extends ModelStateState {

        public final long createdDate;
        public final long updatedDate;

        protected TimedModelStateState() {
            super();
            createdDate = getCreatedDate();
            updatedDate = getUpdatedDate();
        }
    }

    public class TimedModelStateChanged extends ModelStateChanges {

        public final long createdDate;
        public final long updatedDate;

        protected TimedModelStateChanged(TimedModelStateState oldState, TimedModelStateState newState) {
            super(oldState, newState);
            // Old minus new, so a later updated date gives a negative value. For example, going
            // from 1000 to 4000 gives -3000.
            createdDate = oldState.createdDate - newState.createdDate;
            updatedDate = oldState.updatedDate - newState.updatedDate;
        }

        @Override
        public boolean hasChanged() {
            // Any non-zero difference counts, so a date moving either way is reported as a
            // change by these fields.
            return super.hasChanged()
                    || localId > 0
                    || createdDate != 0
                    || updatedDate != 0;
        }
    }

    @Override
    protected ContainerState initState() {
        return new TimedModelStateState();
    }

    @Override
    public TimedModelStateState getState() {
        return (TimedModelStateState) super.getState();
    }

}
