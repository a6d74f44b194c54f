/*
 * Keeps a reference to a Model together with its local id, notifies registered callbacks when a
 * set changes the snapshot, and persists only the id. set takes a snapshot, swaps the model, lets
 * onSet refresh localIdValue, then compares the snapshot with the current state, and callbacks
 * fire only if that comparison reports a change. fromJSON restores the model by reading the id and
 * asking the subclass's loadModel for the instance.
 */
package org.cydebex.core.state;

import java.util.ArrayList;

import org.cydebex.core.model.Model;
import org.json.JSONObject;

public abstract class ModelState<T extends Model> extends StateContainer {

    public interface ModelChangedCallback {
        public void onModelChanged(ModelState modelState, Model oldModel, Model newModel);
    }

    /**
     * 0 stands for "no model"; it is also the value onSet writes when the model is set to null.
     */
    private final LongValue localIdValue = new LongValue(this, 0L, 0L);
    private T model;

    /**
     * Kept in registration order; a callback added twice is called twice, and remove takes out one
     * occurrence.
     */
    private final ArrayList<ModelChangedCallback> callbacks2 = new ArrayList<>();

    public void addModelChangedCallback(ModelChangedCallback callback) {
        callbacks2.add(callback);
    }

    public void removeModelChangedCallback(ModelChangedCallback callback) {
        callbacks2.remove(callback);
    }

    protected void onModelChanged(T oldModel, T newModel) {
        // A callback that adds or removes callbacks during this loop makes the ArrayList iterator
        // throw ConcurrentModificationException.
        for (ModelChangedCallback callback : callbacks2) {
            callback.onModelChanged(this, oldModel, newModel);
        }
    }

    /**
     * The change check in set reads localId from localIdValue, so an override that does not update
     * it hides model swaps from callbacks.
     */
    protected void onSet(T oldValue, T newValue) {
        if (newValue == null) {
            localIdValue.set(0L);
        } else {
            localIdValue.set(newValue.attrId().getLocalId());
        }
    }

    public synchronized final void set(T value) {
        // Identity comparison: passing the same instance again returns before any snapshot or
        // callback.
        if (value == model) {
            return;
        }
        // The snapshot must be taken before the model is replaced so that the comparison sees this
        // set.
        ModelStateState stateBeforeSet = getState();
        T oldValue = model;
        model = value;
        onSet(oldValue, model);

        // Only the localId difference plus the container's own check decides; swapping in another
        // instance whose local id is also 5 gives a difference of 0 and fires no callback unless
        // the container reports a change.
        if (getChanges(stateBeforeSet).hasChanged()) {
            onModelChanged(oldValue, value);
        }
    }

    public void set(ModelState<T> other) {
        set(other.get());
    }

    public T get() {
        return model;
    }

    public long getLocalId() {
        return localIdValue.get() == null ? 0 : localIdValue.get();
    }

    /**
     * Called by fromJSON with a positive id; a null result is stored as the model and the id drops
     * to 0.
     */
    protected abstract T loadModel(long localId);

    public class ModelStateChanges extends ContainerChanges {

        public final long localId;

        protected ModelStateChanges(ModelStateState state1, ModelStateState state2) {
            super(state1, state2);
            // Signed difference, for example 7 - 3 = 4; any non-zero result counts as a change.
            localId = state1.localId - state2.localId;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || localId != 0;
        }
    }

    public class ModelStateState extends ContainerState {
        public final long localId;
        public final T model;

        protected ModelStateState() {
            super();
            this.localId = getLocalId();
            this.model = get();
        }
    }

    @Override
    protected ContainerState initState() {
        return new ModelStateState();
    }

    @Override
    public ModelStateState getState() {
        return (ModelStateState) super.getState();
    }

    @Override
    public JSONObject toJSON() {
        JSONObject res = super.toJSON();
        res.put(KEY_LOCAL_ID, getLocalId());
        return res;
    }

    public static final String KEY_LOCAL_ID = "localId";

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        if (json.has(KEY_LOCAL_ID)) {
            long localId = json.getLong(KEY_LOCAL_ID);

            // An id of 0 or below leaves the current model in place and does not clear it.
            if (localId > 0) {
                set(loadModel(localId));
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Model@");
        b.append(hashCode());
        b.append("[%s]");
        // The "[%s]" appended above becomes the local id, giving for example "Model@<hash>[7]".
        return String.format(b.toString(), getLocalId());
    }
}
