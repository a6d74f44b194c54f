/*
 * Keeps an ordered collection of Model items in an array owned by the list. Every constructor, and
 * the add, remove and update mutators, hand their array to setData. setData runs onPrepareData,
 * re-sorts with the active comparator, drops the cached hash and registers the list as each item's
 * IVersioned, so later item changes also clear that cache. Subclasses supply create() and
 * createArray(). Items load from a ResultSet or JSON, can be filtered into a new list by
 * eachResult, and can be compared by local id against an original list to find added, updated and
 * deleted models.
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

    protected final static Logger Log = LogManager.getLogger(ModelList.class);

    public static final String JSON_KEY_LIST = "list";

    /**
     * Filter used by eachResult: returning true keeps the model passed in the resulting list.
     */
    public static interface EachCallback<M> {
        public boolean callback(M model, int index);
    }

    /**
     * Счетчик общего числа объектов данного класса
     * Можно использовать при отладке
     */
    private static int instanceCounter = 0;

    /**
     * Индивидуальный номер объекта
     */
    private int instanceId;

    /**
     * Backing array; every constructor fills it through setData, after which it is an array,
     * possibly of length zero.
     */
    private M[] items;

    /**
     * Частный пользовательский сортировщик
     */
    private Comparator<M> comparator;

    /**
     * Memoized result of hashCode; null means it must be recomputed. Cleared by setData, sort and
     * incrementVersion, which member models call when their attributes change.
     */
    private Integer cachedHashCode;

    /**
     * Optional factories read(ResultSet) consults before the abstract create(); the ResultSet one
     * takes precedence and must read the row itself.
     */
    private IModelCreateCallack<M> createCallback;
    private IModelCreateByResultSetCallack<M> createByResultSetCallback;

    public ModelList(List<M> list) {
        init();
        Model[] models = createArray(list.size());
        for (int i = 0; i < list.size(); i++) {
            models[i] = list.get(i);
        }
        setData((M[]) models);
    }

    /**
     * Copies the references because setData sorts in place; without the copy the caller's array
     * would be reordered. The models themselves are shared.
     */
    public ModelList(M[] models) {
        init();
        Model[] models2 = createArray(models.length);
        System.arraycopy(models, 0, models2, 0, models.length);
        setData((M[]) models2);
    }

    public ModelList(ResultSet rs) throws SQLException {
        init();
        read(rs);
    }

    public IModelCreateCallack<M> getCreateCallback() {
        return createCallback;
    }

    public void setCreateCallback(IModelCreateCallack<M> forseCreate) {
        this.createCallback = forseCreate;
    }

    public IModelCreateByResultSetCallack<M> getCreateByResultSetCallback() {
        return createByResultSetCallback;
    }

    public void setCreateByResultSetCallback(IModelCreateByResultSetCallack<M> createByResultSetCallback) {
        this.createByResultSetCallback = createByResultSetCallback;
    }

    /**
     * Each constructor calls this first to take a sequential id from the static counter.
     */
    protected void init() {
        instanceId = instanceCounter++;
    }

    /**
     * Чтение списка объектов
     *
     * @param rs результсет с информацией об одном объекте
     */
    public void read(ResultSet rs) throws SQLException {
        // A null ResultSet yields an empty list rather than an error.
        if (rs == null) {
            setData(createArray(0));
            return;
        }

        // The buffer grows by 16 slots when full: rows 1 to 16 fit the first array, and row 17
        // triggers a copy into a 32-slot array.
        int pagingSize = 16;

        M[] items = createArray(pagingSize);
        int id = 0;

        while (rs.next()) {
            if (id >= items.length) {
                M[] newItems = items;
                items = createArray(items.length + pagingSize);
                System.arraycopy(newItems, 0, items, 0, newItems.length);
            }

            M itm;
            // Creation priority: the ResultSet factory, then the plain factory, then create(). The
            // last two are filled by Model.read(ResultSet), which matches column names to
            // attribute names.
            if (getCreateByResultSetCallback() != null) {
                itm = getCreateByResultSetCallback().create(rs);
            } else if (getCreateCallback() != null) {
                itm = getCreateCallback().create();
                itm.read(rs);
            } else {
                itm = create();
                itm.read(rs);
            }

            items[id] = itm;
            id++;
        }

        // Trims to exactly id elements, so size() equals the row count and no null slot reaches
        // setData, which calls setVersioned on every element.
        M[] finItems = createArray(id);
        System.arraycopy(items, 0, finItems, 0, finItems.length);
        setData(finItems);
    }

    /**
     * Expects an object whose "list" key holds an array of model objects; a missing key gives an
     * empty list.
     */
    public ModelList(JSONObject jso) {
        init();
        M[] list = createArray(0);
        if (jso.has(JSON_KEY_LIST)) {
            JSONArray jsonArray = null;
            try {
                jsonArray = jso.getJSONArray(JSON_KEY_LIST);
                list = createArray(jsonArray.length());
                int count = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object obj = jsonArray.get(i);
                    if (obj instanceof JSONObject) {
                        // Non-object elements are skipped.
                        list[count++] = create((JSONObject) obj);
                    }
                }
                // Shrinks the array to the number of objects actually read, so skipped non-object
                // elements leave no null slots.
                list = Arrays.copyOf(list, count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        setData(list);
    }

    public ModelList() {
        init();
        setData(createArray(0));
    }

    /**
     * A fresh instance from create(), filled by Model.read(JSONObject), which reads only
     * attributes whose names appear as keys.
     */
    protected M create(JSONObject jso) {
        M m = create();
        m.read(jso);
        return m;
    }

    /**
     * While the running hash is 0, the current item's hash replaces it. After that, each item adds
     * (hash + index) XOR 3, subtracted when the running hash is positive. Example with item hashes
     * 10 and 5: hash=10, then dig=(5+1)^3=5, and hash=10-5=5.
     */
    @Override
    public int hashCode() {
        if (cachedHashCode != null) {
            return cachedHashCode;
        }

        if (items == null || items.length == 0) {
            return cachedHashCode = 0;
        }

        int hash = 0;
        for (int i = 0; i < items.length; i++) {
            int dig;
            if (hash == 0) {
                hash = items[i].hashCode();
            } else {
                dig = items[i].hashCode() + i;
                dig ^= 3;
                hash = hash + dig * (hash > 0 ? -1 : 1);
            }
        }
        return cachedHashCode = hash;

    }

    /**
     * Exposes the backing array, not a copy; changes made through it do not pass through setData,
     * so they are not sorted and the cached hash is not cleared.
     */
    public M[] getArray() {
        return toArray();
    }

    public M[] toArray() {
        return items;
    }

    protected M[] getData() {
        return items;
    }

    /**
     * Hook for subclasses to replace or filter the array before it is stored. It must not return
     * null or hold null elements, since setData walks it and calls setVersioned on each.
     */
    protected M[] onPrepareData(M[] data) {
        return data;
    }

    /**
     * The prepared array is stored before sort() reads items. Registering as IVersioned on each
     * item lets later attribute changes clear the hash cache through incrementVersion.
     */
    protected void setData(M[] data) {
        items = onPrepareData(data);
        sort();
        cachedHashCode = null;
        for (int i = 0; i < items.length; i++) {
            items[i].setVersioned(this);
        }
    }

    /**
     * Called by member models when their version changes; only the cached hash depends on their
     * state.
     */
    @Override
    public void incrementVersion(Model model) {
        cachedHashCode = null;
    }

    /**
     * Subclasses may return a fixed ordering; null means items keep the order they were given.
     */
    protected Comparator<M> getDefaultComparator() {
        return null;
    }

    /**
     * Получить действующий обработчик сортировки.
     * Если задан пользовательский обработчик, то возвращается он, иначе
     * обработчик по умолчанию
     *
     * @return
     */
    public Comparator<M> getComparator() {
        if (comparator == null) {
            return getDefaultComparator();
        } else {
            return comparator;
        }
    }

    /**
     * Установить пользовательский обработчик сортировки.
     *
     * @param comparator
     */
    public void setComparator(Comparator<M> comparator) {
        // Setting null falls back to the default comparator, and the list is re-sorted with it if
        // one exists.
        this.comparator = comparator;
        sort();
    }

    /**
     * Принудительное упорядочивание списка.
     * Использует пользовательский обработчик, если он задан, иначе - обработчик по умолчанию.
     */
    public void sort() {
        Comparator<M> cpr = getComparator();
        if (items != null && cpr != null) {
            // Arrays.sort on objects is stable, so items that compare equal keep their relative
            // order.
            Arrays.sort(items, cpr);
        }
        cachedHashCode = null;
    }

    @Override
    public ModelList<M> clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the array and each model are cloned and re-registered to the
        // copy. Version events from the copies then reach the copy, not the source list.
        ModelList<M> o = (ModelList<M>) super.clone();
        o.items = createArray(items.length);
        for (int i = 0; i < items.length; i++) {
            o.items[i] = items[i].clone();
            o.items[i].setVersioned(o);
        }
        return o;
    }

    /**
     * Получить элемент
     *
     * @param index номер по порядку
     * @return null - если элемент не найден
     */
    public M get(int index) {
        // Out-of-range indexes return null instead of throwing.
        if (index < 0 || index >= items.length) {
            return null;
        }
        return items[index];
    }

    /**
     * Получить элемент по локальному идентификационному номеру.
     *
     * @param localId локальный идентификационный номер
     * @return null - если элемент не найден
     */
    public M getByLocalId(Long localId) {
        for (M model : this) {
            if (model.attrId().attrLocalId().equals(localId)) {
                return model;
            }
        }
        return null;
    }


    /**
     * Replaces the item in place, then passes the same array through setData so the new item is
     * registered and the list re-sorted; the item may therefore end up at another index.
     */
    public void update(int index, M item) {
        items[index] = item;
        setData(items);
    }

    /**
     * Добавление элемента в список
     *
     * @param item объект
     */
    public void add(M item) {
        // Copies into an array one slot longer; the appended item may then move when setData
        // sorts.
        final M[] tempItems = items;
        M[] newItems = createArray(items.length + 1);
        System.arraycopy(tempItems, 0, newItems, 0, tempItems.length);
        newItems[tempItems.length] = item;
        setData(newItems);
    }

    /**
     * The models are shared, and setData re-registers them to this list, so their version events
     * no longer reach the other list.
     */
    public void add(ModelList<M> list) {
        M[] newItems = createArray(items.length + list.items.length);
        System.arraycopy(items, 0, newItems, 0, items.length);
        System.arraycopy(list.items, 0, newItems, items.length, list.items.length);
        setData(newItems);
    }

    public void add(M[] list) {
        M[] newItems = createArray(items.length + list.length);
        System.arraycopy(items, 0, newItems, 0, items.length);
        System.arraycopy(list, 0, newItems, items.length, list.length);
        setData(newItems);
    }

    /**
     * Удаление элемента
     *
     * @param index номер по порядку
     */
    public void remove(int index) {
        // The return stops the method if throwOps returns normally.
        if (index < 0 || index >= items.length) {
            ExceptionHelper.throwOps("index out of bounds");
            return;
        }
        // A single-element list goes straight to an empty array.
        if (items.length == 1) {
            setData(createArray(0));
            return;
        }
        final M[] tempItems = items;
        M[] newItems = createArray(items.length - 1);
        int id = 0;
        for (int i = 0; i < tempItems.length; i++) {
            if (i == index) {
                continue;
            }
            newItems[id++] = tempItems[i];
        }
        setData(newItems);
    }

    /**
     * Удаление элемента
     *
     * @param m объект
     */
    public void remove(M m) {
        // Models without a local id are ignored. Otherwise the first item whose local-id attribute
        // equals m's is removed, so m need not be the same instance.
        if (m == null || m.attrId().attrLocalId().isNull()) {
            return;
        }
        for (int i = 0; i < size(); i++) {
            if (get(i) != null
                    && m.attrId().attrLocalId().equals(get(i).attrId().attrLocalId())) {
                remove(i);
                break;
            }
        }
    }

    /**
     * Цикличное прохождение все элементов с возможностью создания
     * дочернего объекта типа Results из них
     *
     * @param <T> тип дочернего списка
     * @param ec  обработчик
     * @return дочерний список [Results]
     */
    public <T extends ModelList<M>> T eachResult(EachCallback<M> ec) {
        return eachResult(ec, false);
    }

    /**
     * Цикличное прохождение все элементов с возможностью создания
     * дочернего объекта типа Results из них
     *
     * @param <T>    тип дочернего списка
     * @param ec     обработчик
     * @param reuses режим использования указателей на объекты в родительском списке.
     *               По умолчанию - false
     * @return дочерний список [Results]
     */
    @SuppressWarnings("unchecked")
    public <T extends ModelList<M>> T eachResult(EachCallback<M> ec, boolean reuses) {
        // When reuses is true, each model is cloned before the callback, so both the callback and
        // the result get copies; when false they get the originals.
        List<M> templist = new ArrayList<M>();
        for (int i = 0; i < items.length; i++) {
            M m = items[i];
            if (reuses) {
                try {
                    m = items[i].clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
            if (ec.callback(m, i)) {
                templist.add(m);
            }
        }
        ModelList<M> o = null;
        try {
            // super.clone copies every field, including the comparator and the callbacks. items
            // and the hash cache are then replaced, bypassing setData, so accepted items keep
            // source order and are not registered to the new list.
            o = (ModelList<M>) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        o.cachedHashCode = null;
        o.items = (M[]) o.createArray(templist.size());
        for (int i = 0; i < templist.size(); i++) {
            o.items[i] = templist.get(i);
        }
        return (T) o;
    }

    /**
     * Subclasses return a new empty model; create(JSONObject) and read(ResultSet) depend on it.
     */
    protected abstract M create();

    /**
     * The argument is the length of the typed array to allocate.
     */
    protected abstract M[] createArray(int index);

    public int size() {
        return items.length;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ModelList)) {
            return false;
        }

        ModelList<M> other = (ModelList<M>) obj;

        // Lists are equal when their sizes match and their items are pairwise equal in current,
        // sorted order.
        if (size() != other.size()) {
            return false;
        }

        for (int i = 0; i < size(); i++) {
            if (!get(i).equals(other.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * New models, and stored models whose local id is absent from the original, count as added.
     * Matching ids with unequal content count as updated. Original models whose id is missing here
     * count as deleted. The original is expected to hold no new models.
     */
    public Changed<M> getChanged(ModelList<M> original) {
        Changed<M> changed = new Changed<M>();
        for (M model : this) {
            if (model.isNew()) {
                changed.getAdded().add(model);
            } else {
                M originalItem = original.getByLocalId(model.attrId().getLocalId());
                if (originalItem == null) {
                    changed.getAdded().add(model);
                } else if (!model.equals(originalItem)) {
                    changed.getUpdated().add(model);
                }
            }
        }
        for (M m : original) {
            if (m.isNew()) {
                ExceptionHelper.throwOps("Original can`t must be is new");
                continue;
            }
            M item = getByLocalId(m.attrId().getLocalId());
            if (item == null) {
                changed.getDeleted().add(m);
            }
        }

        return changed;
    }

    @Override
    public Iterator<M> iterator() {
        return new ModelIterator();
    }

    /**
     * Reads the items field on every call, so if a mutator replaces the array during iteration,
     * iteration continues over the new array.
     */
    private class ModelIterator implements Iterator<M> {

        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < items.length;
        }

        @Override
        public M next() {
            return nextElement();
        }

        public M nextElement() {
            return items[index++];
        }
    }

    @Override
    public String toString() {
        // Joins the items' strings with ";", or shows "size=0" when the list is empty.
        String ret = getClass().getSimpleName() + "{";
        if (size() > 0) {
            List<String> arrList = new ArrayList<String>();
            for (M m : this) {
                arrList.add(m.toString());
            }
            ret += TextUtils.join(";", arrList);
        } else {
            ret += "size=" + size();
        }
        ret += "}";
        return ret;
    }

    /**
     * Result holder for getChanged; its lists are mutable and filled directly by that method.
     */
    public static class Changed<M extends Model> {
        private final List<M> added;
        private final List<M> updated;
        private final List<M> deleted;

        public Changed() {
            added = new ArrayList<>();
            updated = new ArrayList<>();
            deleted = new ArrayList<>();
        }

        public List<M> getAdded() {
            return added;
        }

        public List<M> getUpdated() {
            return updated;
        }

        public List<M> getDeleted() {
            return deleted;
        }
    }
}
