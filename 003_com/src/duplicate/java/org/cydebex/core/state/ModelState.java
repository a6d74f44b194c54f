/*
 * Holds a reference to a model object together with its local id, and notifies registered
 * callbacks when the held model changes. set stores the new model and then lets onSet update the
 * id: 0 for null, otherwise the model's local id. It then compares a snapshot taken before the
 * change with the current state, and notifies callbacks only if that comparison reports a change.
 * Subclasses supply loadModel, which fromJSON uses to rebuild the model from a stored id.
 */
package org.cydebex.core.state;

import java.util.ArrayList;

import org.cydebex.core.model.Model;
import org.json.JSONObject;

public abstract class ModelState<T extends Model> extends StateContainer {
    public interface ModelChangedCallback {
        public void onModelChanged(ModelState model, Model oldValue, Model newValue);
    }

    public class ModelStateState extends ContainerState {
        public final long localId;
        public final T model;

        protected ModelStateState() {
            localId = ModelState.this.getLocalId();
            model = ModelState.this.get();
        }
    }

    public class ModelStateChanges extends ContainerChanges {
        public final long localId;

        protected ModelStateChanges(ModelStateState oldState, ModelStateState newState) {
            super(oldState, newState);
            // Holds the difference old minus new, not an id: ids 5 and 8 give -3, and only zero
            // counts as unchanged.
            localId = oldState.localId - newState.localId;
        }

        @Override
        public boolean hasChanged() {
            if (!super.hasChanged() && localId == 0) {
                return false;
            }
            return true;
        }
    }

    public static final String KEY_LOCAL_ID = "localId";

    private final LongValue mLocalId = new LongValue(this, 0L, 0L);
    private T mModel;
    private final ArrayList<ModelChangedCallback> mModelChangedCallbacks = new ArrayList<ModelChangedCallback>();

    public void addModelChangedCallback(ModelChangedCallback callback) {
        mModelChangedCallbacks.add(callback);
    }

    public void removeModelChangedCallback(ModelChangedCallback callback) {
        mModelChangedCallbacks.remove(callback);
    }

    /**
     * Callbacks run in the order they were added, on the calling thread, and each one receives
     * this container.
     */
    protected void onModelChanged(T oldValue, T newValue) {
        for (ModelChangedCallback callback : mModelChangedCallbacks) {
            callback.onModelChanged(this, oldValue, newValue);
        }
    }

    /**
     * Вызывается после смены модели, до оповещения подписчиков.
     * <br/>Дочерние классы могут переопределить, чтобы управлять подписками на изменение модели newValue.
     */
    protected void onSet(T oldValue, T newValue) {
        if (newValue == null) {
            mLocalId.set(0L);
        } else {
            mLocalId.set(newValue.attrId().getLocalId());
        }
    }

    public final synchronized void set(T newValue) {
        // Compares by reference, so a model that is equal but a distinct object still goes through
        // the update and the comparison below.
        if (newValue == mModel) {
            return;
        }

        // The snapshot must be taken before mModel and the id are replaced, or the comparison
        // below would see no difference.
        ModelStateState oldState = getState();
        T oldValue = mModel;

        mModel = newValue;

        // Runs before any callback, so by the time callbacks are told of the change, getLocalId
        // already reflects newValue.
        onSet(oldValue, mModel);

        // Callbacks fire only when the snapshot comparison reports a change, so swapping in a
        // model with the same local id notifies no one unless the base container sees a
        // difference.
        if (getChanges(oldState).hasChanged()) {
            onModelChanged(oldValue, newValue);
        }
    }

    public void set(ModelState<T> modelState) {
        set(modelState.get());
    }

    public T get() {
        return mModel;
    }

    public long getLocalId() {
        // A null id falls back to 0, the same value stored when there is no model.
        return mLocalId.get() == null ? 0 : mLocalId.get();
    }

    protected abstract T loadModel(long localId);

    @Override
    public String toString() {
        return String.format("Model@" + hashCode() + "[%s]", getLocalId());
    }

    @Override
    protected ContainerState initState() {
        return new ModelStateState();
    }

    @Override
    public ModelStateState getState() {
        return (ModelStateState) super.getState_2();
    }

    @Override
    public State.ItemState getState_2() {
        return getState();
    }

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
            // Ids of 0 or less are skipped, so a stored 0 leaves the current model in place
            // instead of clearing it.
            if (localId > 0) {
                set(loadModel(localId));
            }
        }
    }
}
