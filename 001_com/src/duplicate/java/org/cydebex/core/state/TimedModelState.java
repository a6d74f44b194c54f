/*
 * Extends ModelState with the created and updated times of the held model, refreshed from the
 * model each time a new one is set. Both LongValues default to 0, so the getters never return null
 * and a cleared model reads as 0 for both. Snapshots and changes carry these two numbers alongside
 * the parent's fields.
 */
package org.cydebex.core.state;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;

public abstract class TimedModelState<T extends Model> extends ModelState<T> {

    private final LongValue createdValue = new LongValue(this, null, 0L);
    private final LongValue updatedValue = new LongValue(this, null, 0L);

    public long getCreatedDate() {
        return createdValue.get();
    }

    public long getUpdatedDate() {
        return updatedValue.get();
    }

    @Override
    protected void onSet(T model, T newModel) {
        super.onSet(model, newModel);

        if (newModel == null) {
            // Setting null stores the 0L default, so both dates then read 0.
            createdValue.set(null);
            updatedValue.set(null);
        } else {
            // The held model must implement IRowDateModel, or this cast throws ClassCastException.
            IRowDateModel im = (IRowDateModel) get();
            createdValue.set(im.attrTimed().attrCreated().get());
            updatedValue.set(im.attrTimed().attrUpdated().get());
        }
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

    @Override
    protected ContainerState initState() {
        return new TimedModelStateState();
    }

    public TimedModelStateState getState() {
        return (TimedModelStateState) super.getState();
    }

    public class TimedModelStateChanged extends ModelStateChanges {
        public final long createdDate;
        public final long updatedDate;

        protected TimedModelStateChanged(TimedModelStateState now, TimedModelStateState prev) {
            super(now, prev);
            // Signed differences; hasChanged counts any nonzero one, in either direction.
            createdDate = now.createdDate - prev.createdDate;
            updatedDate = now.updatedDate - prev.updatedDate;
        }

        @Override
        public boolean hasChanged() {
            // A positive inherited localId also counts as a change here.
            return super.hasChanged()
                    || localId > 0
                    || createdDate != 0
                    || updatedDate != 0;
        }
    }
}
