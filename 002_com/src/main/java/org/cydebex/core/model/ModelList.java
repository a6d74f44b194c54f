/*
 * Array-backed, optionally sorted collection of models, built from a list, an array, a JDBC result
 * set or a JSON object holding a "list" array. The constructors, read, add, update and remove all
 * pass the new array to setData. setData lets subclasses adjust it, applies the comparator, clears
 * the cached hash code and makes this list each model's versioned owner, so later edits to a model
 * also clear the cache. Subclasses supply create and createArray, and factory callbacks can
 * replace create when rows are read. getChanged matches models against an original list by local
 * id to report added, updated and deleted models.
 */
package org.cydebex.core.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.cydebex.helpers.ExceptionHelper;
import org.cydebex.text.TextUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ModelList<M extends Model> implements Cloneable, Iterable<M>, IVersioned {

    /**
     * Key of the JSON array that ModelList(JSONObject) reads its models from.
     */
    public static final String JSON_KEY_LIST = "list";

    protected static final Logger Log = LogManager.getLogger(ModelList.class);

    /**
     * Счетчик сессий
     */
    private static int sSessionId = 0;

    /**
     * Идентификатор сессии
     */
    private int mSessionId;

    /**
     * Backing array; changes replace it with a new array rather than resizing it.
     */
    private M[] mData;
    private Comparator<M> mComparator;
    /**
     * Cached result of hashCode; null means it must be recomputed, and setData, sort and
     * incrementVersion set it back to null.
     */
    private Integer mHashCode;

    /**
     * Optional factories that read(ResultSet) tries before falling back to create.
     */
    private IModelCreateCallack<M> mCreateCallback;
    private IModelCreateByResultSetCallack<M> mCreateByResultSetCallback;

    /**
     * The list is copied into a new typed array from createArray, so later changes to the list do
     * not reach this one.
     */
    public ModelList(List<M> list) {
        init();
        M[] models = createArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            models[i] = list.get(i);
        }
        setData(models);
    }

    /**
     * System.arraycopy copies only references, so the models are shared with the caller's array
     * while the array itself is not.
     */
    public ModelList(M[] data) {
        init();
        M[] models = createArray(data.length);
        System.arraycopy(data, 0, models, 0, data.length);
        setData(models);
    }

    public ModelList(ResultSet rs) throws SQLException {
        init();
        read(rs);
    }

    public IModelCreateCallack<M> getCreateCallback() {
        return mCreateCallback;
    }

    public void setCreateCallback(IModelCreateCallack<M> callback) {
        mCreateCallback = callback;
    }

    public IModelCreateByResultSetCallack<M> getCreateByResultSetCallback() {
        return mCreateByResultSetCallback;
    }

    public void setCreateByResultSetCallback(IModelCreateByResultSetCallack<M> callback) {
        mCreateByResultSetCallback = callback;
    }

    /**
     * Numbers each list from the shared counter, so the first list gets 0 and the next gets 1;
     * every constructor calls this first.
     */
    protected void init() {
        mSessionId = sSessionId++;
    }

    public void read(ResultSet rs) throws SQLException {
        // A null result set gives an empty list.
        if (rs == null) {
            setData(createArray(0));
            return;
        }

        // Rows go into a buffer that grows 16 slots at a time. With 20 rows it grows to 32 when
        // the 17th row arrives, then it is trimmed to 20.
        int optimumSize = 16;
        M[] models = createArray(optimumSize);
        int cCnt = 0;
        while (rs.next()) {
            if (cCnt >= models.length) {
                M[] incrModels = models;
                models = createArray(models.length + optimumSize);
                System.arraycopy(incrModels, 0, models, 0, incrModels.length);
            }
            M model;
            // The row factory builds the model itself; otherwise a model from the plain factory or
            // from create is filled by Model.read.
            if (getCreateByResultSetCallback() != null) {
                model = getCreateByResultSetCallback().create(rs);
            } else if (getCreateCallback() != null) {
                model = getCreateCallback().create();
                model.read(rs);
            } else {
                model = create();
                model.read(rs);
            }
            models[cCnt] = model;
            cCnt++;
        }
        M[] rsModels = createArray(cCnt);
        System.arraycopy(models, 0, rsModels, 0, cCnt);
        setData(rsModels);
    }

    public ModelList(JSONObject jso) {
        init();
        M[] models = createArray(0);

        // Without the list key the list stays empty.
        if (jso.has(JSON_KEY_LIST)) {
            try {
                JSONArray jList = jso.getJSONArray(JSON_KEY_LIST);
                // The array is sized for every element and trimmed afterwards with Arrays.copyOf,
                // so three elements of which one is a string yield two models.
                models = createArray(jList.length());
                int count = 0;
                for (int i = 0; i < jList.length(); i++) {
                    Object olist = jList.get(i);
                    // Elements that are not objects are skipped.
                    if (olist instanceof JSONObject) {
                        models[count++] = create((JSONObject) olist);
                    }
                }
                models = Arrays.copyOf(models, count);
            } catch (JSONException e) {
                // A parse failure is only printed and is not rethrown.
                e.printStackTrace();
            }
        }

        setData(models);
    }

    /**
     * Starts with a zero-length array, so size and iteration work right away.
     */
    public ModelList() {
        init();
        setData(createArray(0));
    }

    /**
     * Силобератель простых моделей: читает из JSONObject данные, создает экземпляр
     * модели и возвращает его. Переопределить, если сложное поведение моделей в списке.
     *
     * @return новый экземпляр модели
     */
    protected M create(JSONObject jso) {
        M model = create();
        model.read(jso);
        return model;
    }


    /**
     * The hash is computed once and cached until reset. The + operator binds tighter than ^, so
     * each term is (element hash + i) XOR 3, and the term is subtracted while the running sum is
     * positive and added otherwise. For hashes 5 and 7 the sum starts at 5, then (7+1)^3 = 11 is
     * subtracted, giving -6. While the sum is still 0, the next element's hash is taken as it is.
     */
    public int hashCode() {
        if (mHashCode != null) {
            return mHashCode;
        }
        if (mData == null || mData.length == 0) {
            mHashCode = 0;
            return mHashCode;
        }

        int hash = 0;
        for (int i = 0; i < mData.length; i++) {
            if (hash == 0) {
                hash = mData[i].hashCode();
            } else {
                hash += (mData[i].hashCode() + i ^ 3) * (hash > 0 ? -1 : 1);
            }
        }
        mHashCode = hash;
        return hash;
    }

    public M[] getArray() {
        return toArray();
    }

    /**
     * Returns the internal array itself, not a copy; writing into it skips setData, so there is no
     * re-sort and no hash reset.
     */
    public M[] toArray() {
        return mData;
    }

    protected M[] getData() {
        return mData;
    }

    /**
     * Subclass hook run by setData before sorting; whatever it returns becomes the backing array.
     */
    protected M[] onPrepareData(M[] data) {
        return data;
    }

    protected void setData(M[] data) {
        // Sorting runs after the hook so the stored order follows the comparator, and each model
        // then points back to this list so its changes clear mHashCode.
        mData = onPrepareData(data);
        sort();
        mHashCode = null;

        for (int i = 0; i < mData.length; i++) {
            mData[i].setVersioned(this);
        }
    }

    /**
     * Увеличение версии после изменения модели списка. В списке - изменился
     * какой либо элемент. Сбросить внутренний хэш код, т.к. он будет неправильный
     *
     */
    public void incrementVersion(Model sender) {
        // The sender is ignored: any change drops the whole cache, and the list is not re-sorted.
        mHashCode = null;
    }

    /**
     * Стандартный компаратор, если не задан другой. Если возвращает null, то списко не сортируется.
     *
     * @return null
     */
    protected Comparator<M> getDefaultComparator() {
        return null;
    }

    /**
     * An explicit comparator takes priority; otherwise the subclass default is used, which may be
     * null.
     */
    public Comparator<M> getComparator() {
        if (mComparator == null) {
            return getDefaultComparator();
        }
        return mComparator;
    }

    /**
     * Re-sorts at once; passing null falls back to the default comparator rather than turning
     * sorting off.
     */
    public void setComparator(Comparator<M> comparator) {
        mComparator = comparator;
        sort();
    }

    /**
     * Arrays.sort on objects is stable, so models that compare equal keep their earlier order.
     * Because setData sorts, an added model lands at its sorted position, not necessarily at the
     * end.
     */
    public void sort() {
        Comparator<M> comparator = getComparator();
        if (mData != null && comparator != null) {
            Arrays.sort(mData, comparator);
        }
        mHashCode = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ModelList<M> clone() throws CloneNotSupportedException {
        // The shallow copy shares the comparator, callbacks and session id with the source; only
        // the array is rebuilt.
        ModelList<M> list = (ModelList<M>) super.clone();
        list.mData = createArray(mData.length);
        for (int i = 0; i < mData.length; i++) {
            // Deep copy: each model is cloned and linked to the new list through setVersioned.
            list.mData[i] = (M) mData[i].clone();
            list.mData[i].setVersioned(list);
        }
        return list;
    }

    public M get(int index) {
        // Out-of-range indexes return null rather than throwing.
        if (index < 0 || index >= mData.length) {
            return null;
        }
        return mData[index];
    }

    /**
     * Linear search that compares each model's id attribute with localId through that attribute's
     * equals, and returns the first match or null.
     */
    public M getByLocalId(Long localId) {
        for (M element : this) {
            if (element.attrId().attrLocalId().equals(localId)) {
                return element;
            }
        }

        return null;
    }

    public void update(int index, M attr) {
        // Writes in place, then setData re-sorts, so the model may end up at another index.
        mData[index] = attr;
        setData(mData);
    }

    /**
     * Each call allocates a new array one slot longer and copies every reference into it.
     */
    public void add(M model) {
        M[] oData = mData;
        M[] nData = createArray(mData.length + 1);
        System.arraycopy(oData, 0, nData, 0, oData.length);
        nData[oData.length] = model;
        setData(nData);
    }

    /**
     * Appends the other list's models without copying them, so afterwards they report changes to
     * this list as their owner, not to malist.
     */
    public void add(ModelList<M> malist) {
        M[] nData = createArray(mData.length + malist.mData.length);
        System.arraycopy(mData, 0, nData, 0, mData.length);
        System.arraycopy(malist.mData, 0, nData, mData.length, malist.mData.length);
        setData(nData);
    }

    public void add(M[] elements) {
        M[] nData = createArray(mData.length + elements.length);
        System.arraycopy(mData, 0, nData, 0, mData.length);
        System.arraycopy(elements, 0, nData, mData.length, elements.length);
        setData(nData);
    }

    public void remove(int index) {
        // Out-of-range indexes go to ExceptionHelper.throwOps; if that call returns, the return
        // after it leaves the list unchanged.
        if (index < 0 || index >= mData.length) {
            ExceptionHelper.throwOps("index out of bounds");
            return;
        }

        // A single element is replaced by a new empty array.
        if (mData.length == 1) {
            setData(createArray(0));
            return;
        }

        M[] nData = createArray(mData.length - 1);
        int nIndex = 0;
        for (int i = 0; i < mData.length; i++) {
            if (i == index) {
                continue;
            }
            nData[nIndex++] = mData[i];
        }
        setData(nData);
    }

    public void remove(M model) {
        // Matching is by local id, not identity: only the first model whose id attribute equals
        // the given one's is removed, and a model with a null id is ignored.
        if (model == null || model.attrId().attrLocalId().isNull()) {
            return;
        }
        for (int i = 0; i < this.size(); i++) {
            M current = this.get(i);
            if (current == null) {
                continue;
            }
            if (model.attrId().attrLocalId().equals(this.get(i).attrId().attrLocalId())) {
                remove(i);
                return;
            }
        }
    }

    /**
     * Перебор и функциональная обработка списка моделей.
     * <p>
     * Параметры: модель и index. Возвращаемый результат - логический. Если true,
     * то модель попадает в итоговый список, если false, то пропускается
     */
    public <T extends ModelList<M>> T eachResult(
            EachCallback<M> callback) {
        // The callback sees the list's own models, not copies.
        return eachResult(callback, false);
    }

    /**
     * Перебор и функциональная обработка списка моделей.
     * <p>
     * Параметры: модель и index. Возвращаемый результат - логический. Если true,
     * то модель попадает в итоговый список, если false, то пропускается
     */
    @SuppressWarnings("unchecked")
    public <T extends ModelList<M>> T eachResult(
            EachCallback<M> callback, boolean isClone) {
        // With isClone the callback receives copies and those copies are kept; a failed clone
        // prints the trace and falls back to the original model.
        List<M> list = new ArrayList<>();
        M model;
        for (int i = 0; i < mData.length; i++) {
            model = mData[i];
            if (isClone) {
                try {
                    model = (M) mData[i].clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            // Kept models retain this list's relative order, and index i is the model's position
            // in this list.
            if (callback.callback(model, i)) {
                list.add(model);
            }
        }

        ModelList<M> alist = null;
        try {
            // The shallow clone keeps the comparator and callbacks, but its array bypasses
            // setData: no sorting and no owner registration; the cached hash is cleared.
            alist = (ModelList<M>) super.clone();
        } catch (CloneNotSupportedException e2) {
            e2.printStackTrace();
        }
        alist.mHashCode = null;
        alist.mData = alist.createArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            alist.mData[i] = list.get(i);

        }
        return (T) alist;
    }

    /**
     * Blank model used by read and create(JSONObject) when no callback applies.
     */
    protected abstract M create();

    /**
     * Must return a new array of the concrete model type with the given length, since a generic
     * array can't be created here.
     */
    protected abstract M[] createArray(int length);

    public int size() {
        return mData.length;
    }

    public boolean isEmpty() {
        if (size() == 0) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object value) {
        // Compares position by position with Model.equals, so the same models in another order are
        // unequal; a list of any ModelList subtype can match.
        if (value == null || !(value instanceof ModelList)) {
            return false;
        }

        ModelList<M> origin = (ModelList<M>) value;

        if (size() != origin.size()) {
            return false;
        }

        for (int i = 0; i < size(); i++) {
            if (!this.get(i).equals(origin.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Функция интерфейса обработки элемента итерации
     *
     * @param <M>
     */
    public interface EachCallback<M> {
        public boolean callback(M element, int index);
    }

    /**
     * Перечисление, описывающее изменения одного списка на основе другого
     *
     */
    public static class Changed<M extends Model> {
        /**
         * getChanged fills these lists, and the getters hand out the lists themselves, not copies.
         */
        private final List<M> mAdded = new ArrayList<>();
        private final List<M> mUpdated = new ArrayList<>();
        private final List<M> mDeleted = new ArrayList<>();

        public List<M> getAdded() {
            return mAdded;
        }

        public List<M> getUpdated() {
            return mUpdated;
        }

        public List<M> getDeleted() {
            return mDeleted;
        }
    }

    /**
     * Перечисление списка изменений относительно оригинального списка
     */
    public Changed<M> getChanged(ModelList<M> original) {
        // New models and models whose id is absent from original count as added, and found but
        // unequal ones count as updated; original models missing here then count as deleted. For
        // example, this {1, 2 edited, -1} against original {1, 2, 3} gives added -1, updated 2 and
        // deleted 3.
        Changed<M> changed = new Changed<>();

        for (M element : this) {
            if (element.isNew()) {
                changed.getAdded().add(element);
                continue;
            }
            M origin = original.getByLocalId(element.attrId().getLocalId());
            if (origin == null) {
                changed.getAdded().add(element);
                continue;
            }
            if (!element.equals(origin)) {
                changed.getUpdated().add(element);
            }
        }

        for (M element : original) {
            if (element.isNew()) {
                // A new model in the original goes to throwOps, and if that call returns the model
                // is skipped.
                ExceptionHelper.throwOps("Original can`t must be is new");
                continue;
            }
            if (this.getByLocalId(element.attrId().getLocalId()) == null) {
                changed.getDeleted().add(element);
            }
        }
        return changed;
    }

    /**
     * Reads the outer mData on each call, so it follows an array replaced during iteration; remove
     * keeps Iterator's default behavior.
     */
    private class Itr implements Iterator<M> {

        private int mCursor;

        public Itr() {
            mCursor = 0;
        }

        @Override
        public boolean hasNext() {
            if (mCursor < mData.length) {
                return true;
            }
            return false;
        }

        @Override
        public M next() {
            return mData[mCursor++];
        }
    }

    @Override
    public Iterator<M> iterator() {
        return new Itr();
    }

    @Override
    public String toString() {
        // Formats as SimpleName{a;b} from each item's toString, or as SimpleName{size=0} when the
        // list is empty.
        String val = getClass().getSimpleName() + "{";
        if (size() > 0) {
            List<String> list = new ArrayList<>();
            for (M item : this) {
                list.add(item.toString());
            }
            val += TextUtils.join(";", list);
        } else {
            val += "size=" + size();
        }
        val += "}";
        return val;
    }
}
