/*
 * Base for database-backed models: an attribute group extended with an id attribute named after
 * the model's key, filled from result-set rows or JSON and compared attribute by attribute. The
 * flat list from getAttrs feeds reading, diffing, equality and export, so all of them use one
 * order. A model counts as new while its local id is null or negative, and the negative values
 * come from the shared getNextNewId counter. Changes are reported to the owner set through
 * setVersioned.
 */
package org.cydebex.core.model;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attr.Attrs;
import org.cydebex.core.model.attrs.ModelIdAttr;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public abstract class Model extends Attrs implements Cloneable, IModel {

    protected static final Logger Log = LogManager.getLogger(Model.class);

    /**
     * Счетчик временных (отрицательных) идентификаторов новых моделей
     */
    private static Long sNewIdCounter = 0L;

    /**
     * Owner told about each change; ModelList.setData sets it to the list holding this model, and
     * it stays null otherwise.
     */
    private IVersioned mVersioned;

    /**
     * After the attribute group is built, the parent is set to null, so the model starts with no
     * parent.
     */
    public Model(String baseAttrName, Attributable[] attrs) {
        super(baseAttrName, attrs);
        setParent(null);
    }

    /**
     * The id attribute takes the model's key as its name, which is why attrId can look it up
     * through getName.
     */
    public String getIdAttrName() {
        return getKey();
    }

    /**
     * The id attribute from createModelIdAttrInstance is combined with the declared attributes
     * through join, so subclasses never list the id themselves.
     */
    @Override
    protected Attributable[] onPrepareInitAttrList(Attributable[] attrs) {
        return join(createModelIdAttrInstance(getIdAttrName()), attrs);
    }

    /**
     * Subclasses may return another id attribute here, but it must still be a ModelIdAttr because
     * attrId casts to that type.
     */
    protected ModelIdAttr createModelIdAttrInstance(String attrName) {
        return new ModelIdAttr(attrName, true);
    }

    /**
     * The inherited version step runs first, then the owner is notified; for a ModelList owner
     * this drops its cached hash code.
     */
    @Override
    protected void incrementVersion() {
        super.incrementVersion();
        if (mVersioned != null) {
            this.mVersioned.incrementVersion(this);
        }
    }

    public void setVersioned(IVersioned versioned) {
        this.mVersioned = versioned;
    }

    @Override
    public Model clone() throws CloneNotSupportedException {
        Model model = (Model) super.clone();
        // The copy's parent is cleared whatever the source's parent was.
        model.setParent(null);
        return model;
    }

    public String getName() {
        return getKey();
    }

    /**
     * Возвращает атрибут с Id объекта
     *
     * @return ModelIdAttr
     */
    public ModelIdAttr attrId() {
        // Throws ClassCastException if the attribute stored under the model name is not a
        // ModelIdAttr.
        return (ModelIdAttr) attr(getName());
    }

    /**
     * Возвращает Id элемента
     *
     * @return Long
     */
    public Long getLocalId() {
        return attrId().getLocalId();
    }

    /**
     * Признак того что это новый объект, то есть еще не сохраненный в табилце
     * базы данных.
     */
    @Override
    public boolean isNew() {
        // A missing id or a temporary id from getNextNewId, for example -3, marks the model as
        // new; 0 and positive ids count as stored.
        if (attrId().attrLocalId().isNull() || attrId().attrLocalId().get() < 0) {
            return true;
        }
        return false;
    }

    /**
     * Always false at this level; subclasses can override it.
     */
    public boolean isEmpty() {
        return false;
    }

    /**
     * A new list is built on each call, and read(ResultSet) and read(JSONObject) write through its
     * entries.
     */
    public AttrArrayList getAttrs() {
        AttrArrayList attrs = new AttrArrayList();
        onPrepareAttrs(attrs);
        return attrs;
    }

    /**
     * Walks the direct children: with no keys every child is taken, otherwise only children whose
     * key is listed, and a chosen nested group adds all of its flattened attributes. For example,
     * keys ("id") yields only the child keyed id.
     */
    public AttrArrayList getAttrsByKeys(String... keys) {
        AttrArrayList attrs = new AttrArrayList();
        for (Attributable item : this) {
            boolean isAdd = false;
            if (keys.length == 0) {
                isAdd = true;
            } else {
                for (String key : keys) {
                    if (key.equals(item.getKey())) {
                        isAdd = true;
                        break;
                    }
                }
            }
            if (!isAdd) {
                continue;
            }

            // Children that are not Attr are treated as Attrs groups and flattened into the
            // result.
            if (item instanceof Attr) {
                attrs.add((Attr<?>) item);
            } else {
                ((Attrs) item).onPrepareAttrs(attrs);
            }
        }
        return attrs;
    }

    /**
     * Поиск отличий текущей модели от модели <code>superior</code>. Возвращает
     * список собственных атрибутов, которые отличаются.
     */
    public AttrArrayList getChangedAttrs(Model superior) {
        // Attributes are paired by name, an attribute with no same-named counterpart in superior
        // is not reported, and the returned entries belong to this model, not to superior.
        AttrArrayList attrs = new AttrArrayList();

        AttrArrayList thisAttrs = getAttrs();
        AttrArrayList superiorAttrs = superior.getAttrs();

        for (Attr thisAttr : thisAttrs) {

            for (Attr superiorAttr : superiorAttrs) {
                if (!thisAttr.getName().equals(superiorAttr.getName())) {
                    continue;
                }

                if (!thisAttr.equals(superiorAttr)) {
                    attrs.add(thisAttr);
                }
                break;
            }
        }

        return attrs;
    }

    /**
     * Columns map to attributes by exact, case-sensitive name through String.equals; unmatched
     * columns are ignored, and only the first attribute with that name is filled. JDBC column
     * indexes start at 1, hence the loop bounds.
     */
    public void read(ResultSet rs) throws SQLException {
        AttrArrayList attrs = getAttrs();
        ResultSetMetaData meta = rs.getMetaData();
        int colCount = meta.getColumnCount();
        for (int i = 1; i <= colCount; i++) {
            String name = meta.getColumnName(i);
            for (Attr<?> attr : attrs) {
                if (!attr.getName().equals(name)) {
                    continue;
                }
                attr.read(rs, i);
                break;
            }
        }
    }

    /**
     * Only attributes whose name is a key of jso are read; the rest keep their current values.
     */
    public void read(JSONObject jso) {
        AttrArrayList attrs = getAttrs();
        for (Attr<?> attr : attrs) {
            if (!jso.has(attr.getName())) {
                continue;
            }
            attr.read(jso, attr.getName());
        }
    }

    /**
     * Сравнение двух моделей на одинаковость по атрибутам.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        // A non-Model argument raises a ClassCastException, which is caught here so the method
        // returns false.
        Model model;
        try {
            model = (Model) o;
        } catch (Exception e) {
            return false;
        }


        if (!getName().equals(model.getName())) {
            return false;
        }

        // Attributes are compared position by position in getAttrs order, and the number compared
        // is this model's attribute count.
        AttrArrayList listOne = this.getAttrs();
        AttrArrayList listTwo = model.getAttrs();

        for (int i = 0; i < listOne.size(); i++) {
            if (!listOne.get(i).equals(listTwo.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns hashCode unchanged at this level.
     */
    public int hashCodeWithoutDependencies() {
        return hashCode();
    }

    /**
     * Экспорт данных модели в список List<Object>
     */
    public List<Object> toArrayList() {
        // Values follow getAttrs order, so index i lines up with index i of toNameArrayList.
        List<Object> list = new ArrayList<>();
        AttrArrayList attrList = getAttrs();
        for (int i = 0; i < attrList.size(); i++) {
            list.add(attrList.get(i).get());
        }
        return list;
    }

    /**
     * Экспорт имен данных модели в список List<String>
     */
    public List<String> toNameArrayList() {
        List<String> list = new ArrayList<>();
        AttrArrayList attrList = getAttrs();
        for (int i = 0; i < attrList.size(); i++) {
            list.add(attrList.get(i).getName());
        }
        return list;
    }

    /**
     * Shared temporary-id counter: successive calls return -1, -2, -3 and so on, values that isNew
     * always treats as new.
     */
    public static Long getNextNewId() {
        sNewIdCounter = sNewIdCounter - 1;
        return sNewIdCounter;
    }
}
