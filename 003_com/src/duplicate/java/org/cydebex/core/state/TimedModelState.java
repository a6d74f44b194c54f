/*
 * Extends a model state with the model's created and updated dates. Both are copied from an
 * IRowDateModel each time a model is set, and cleared when the model is set to null. Snapshots
 * record both dates, and the changes object subtracts new from old for each date.
 */
package org.cydebex.core.state;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;

public abstract class TimedModelState<T extends Model> extends ModelState<T> {

    private final LongValue mCreatedDate = new LongValue(this, null, 0L);
    private final LongValue mUpdatedDate = new LongValue(this, null, 0L);

    public long getCreatedDate() {
        return mCreatedDate.get();
    }

    public long getUpdatedDate() {
        return mUpdatedDate.get();
    }

    @Override
    protected void onSet(T oldModel, T newModel) {
        super.onSet(oldModel, newModel);
        if (newModel == null) {
            mCreatedDate.set(null);
            mUpdatedDate.set(null);
            return;
        }
        // Reads the model back through get() after super.onSet has run and casts it. Any model set
        // here must implement IRowDateModel, or a ClassCastException follows.
        IRowDateModel model = (IRowDateModel) get();
        mCreatedDate.set(model.attrTimed().attrCreated().get());
        mUpdatedDate.set(model.attrTimed().attrUpdated().get());
    }

    public class TimedModelStateState extends ModelState<T>.ModelStateState {

        public final long createdDate;
        public final long updatedDate;

        protected TimedModelStateState() {
            super();
            this.createdDate = getCreatedDate();
            this.updatedDate = getUpdatedDate();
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

    public class TimedModelStateChanged extends ModelState<T>.ModelStateChanges {

        public final long createdDate;
        public final long updatedDate;

        protected TimedModelStateChanged(TimedModelStateState oldState, TimedModelStateState newState) {
            super(oldState, newState);
            // Stored as old minus new: a date moving from 1000 to 1500 gives -500.
            this.createdDate = oldState.createdDate - newState.createdDate;
            this.updatedDate = oldState.updatedDate - newState.updatedDate;
        }

        @Override
        public boolean hasChanged() {
            // Any nonzero difference in either date, in either direction, is reported as a
            // change here.
            return super.hasChanged()
                    || this.localId > 0
                    || this.createdDate != 0
                    || this.updatedDate != 0;
        }
    }

}
