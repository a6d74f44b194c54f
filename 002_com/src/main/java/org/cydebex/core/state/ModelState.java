/*
 * Keeps a reference to a model object and mirrors its local id in a LongValue owned by this state,
 * so JSON carries the model only as that id. set swaps the model, updates the id through onSet,
 * and notifies registered callbacks when getChanges for the snapshot taken before the swap reports
 * a change. fromJSON reverses toJSON by passing a stored positive id to the subclass's loadModel.
 */
package org.cydebex.core.state;

import java.util.ArrayList;

import org.cydebex.core.model.Model;
import org.json.JSONObject;

public abstract class ModelState<T extends Model> extends StateContainer {

    public static final String KEY_LOCAL_ID = "localId";

    public interface ModelChangedCallback {
        void onModelChanged(ModelState modelState, Model oldModel, Model newModel);
    }

    public ModelState() {
        // Starts at 0 with default 0, the same value used when no model is set.
        mLocalId = new LongValue(this, 0L, 0L);
    }

    private final LongValue mLocalId;

    private final ArrayList<ModelChangedCallback> mModelChangedCallbacks = new ArrayList<>();

    public void addModelChangedCallback(ModelChangedCallback modelChangedCallback) {
        mModelChangedCallbacks.add(modelChangedCallback);
    }

    public void removeModelChangedCallback(ModelChangedCallback modelChangedCallback) {
        mModelChangedCallbacks.remove(modelChangedCallback);
    }

    protected void onModelChanged(T oldModel, T newModel) {
        // Callbacks run in registration order on the calling thread, while set still holds this
        // object's monitor; adding or removing a callback from inside one throws
        // ConcurrentModificationException from the ArrayList iterator.
        for (ModelChangedCallback callback : mModelChangedCallbacks) {
            callback.onModelChanged(this, oldModel, newModel);
        }
    }

    protected void onSet(T oldModel, T newModel) {
        if (newModel == null) {
            mLocalId.set(0L);
            return;
        }

        mLocalId.set(newModel.attrId().getLocalId());
    }

    private T mModel;

    public final synchronized void set(T model) {
        // Identity check: passing the current model again does nothing and fires no callback, even
        // if its id has changed since.
        if (model == mModel) {
            return;
        }

        // The snapshot must be taken before the model and id are replaced, otherwise there would
        // be nothing earlier to compare against.
        ModelStateState state = getState();

        T oldModel = mModel;
        mModel = model;

        onSet(oldModel, mModel);

        if (getChanges(state).hasChanged()) {
            onModelChanged(oldModel, mModel);
        }
    }

    public void set(ModelState<T> mo) {
        set(mo.get());
    }

    public T get() {
        return mModel;
    }

    public long getLocalId() {
        if (mLocalId.get() == null) {
            return 0;
        }
        return mLocalId.get();
    }

    @Override
    public String toString() {
        return String.format("Model@" + this.hashCode() + "[%s]", getLocalId());
    }

    // region State

    public class ModelStateState extends ContainerState {

        public final long localId;
        public final T model;

        protected ModelStateState() {
            super();

            localId = getLocalId();
            model = get();
        }
    }

    public class ModelStateChanges extends ContainerChanges {

        public final long localId;

        protected ModelStateChanges(ModelStateState state, ModelStateState otherState) {
            super(state, otherState);

            // Signed difference of the ids, for example 7 and 5 give 2; in two's complement it is
            // 0 only when the ids are equal, so non-zero always means the id changed.
            localId = state.localId - otherState.localId;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) {
                return true;
            }
            if (localId != 0) {
                return true;
            }

            return false;
        }
    }

    // endregion

    @Override
    protected ContainerState initState() {
        return new ModelStateState();
    }

    @Override
    public ModelStateState getState() {
        return (ModelStateState) super.getState();
    }

    // region JSON

    protected abstract T loadModel(long localId);

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        json.put(KEY_LOCAL_ID, getLocalId());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        if (json.has(KEY_LOCAL_ID)) {
            long localId = json.getLong(KEY_LOCAL_ID);

            // Zero or negative ids and a missing key leave the current model in place; a null
            // result from loadModel clears the model and resets the id to 0.
            if (localId > 0) {
                set(loadModel(localId));
            }
        }
    }

    // endregion

}
