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

    protected final static Logger Log = LogManager.getLogger(Model.class);
    private static Long lastNewId = 0L;

    /**
     * Данная версия класса используется для
     * отслеживания изменения состояния или свойств объекта и его
     * дочерних обьектов (см @Altrs).
     *
     * Любое изменение свойств или появление дочерних объектов
     * инкрементирует это значение (через решистрирование состояния).
     */
    private IVersioned versioned;

    /**
     * The parent is cleared after super has built the attributes, so a new model always starts as
     * a root.
     */
    public Model(String key, Attributable[] attrs) {
        super(key, attrs);
        setParent(null);
    }

    public String getIdAttrName() {
        return getKey();
    }

    @Override
    protected Attributable[] onPrepareInitAttrList(Attributable[] attrs) {
        // The id attribute is placed first, ahead of the given attributes, and named after the
        // model key.
        return join(createModelIdAttrInstance(getIdAttrName()), attrs);
    }

    /**
     * Создает экземпляр идентификационного номера объета для построения
     * его версии
     *
     * @param key
     * @return
     */
    protected ModelIdAttr createModelIdAttrInstance(String key) {
        return new ModelIdAttr(key, true);
    }

    /**
     * Если версию нельзя изменить, то реализация должен
     * делигировать событие по инкременту на объект IVersioned, если
     * он передан.
     */
    @Override
    protected void incrementVersion() {
        super.incrementVersion();
        if (versioned != null) {
            versioned.incrementVersion(this);
        }
    }

    /**
     * Иными словами, протилка к событию
     *
     * @param versioned
     */
    public void setVersioned(IVersioned versioned) {
        this.versioned = versioned;
    }

    @Override
    public Model clone() throws CloneNotSupportedException {
        Model o = (Model) super.clone();
        o.setParent(null);
        return o;
    }

    /**
     * Название/Идентификация типа модели.
     * По умолчанию название модели и имени ассоциированного
     * поля с идентификационным номером одинаковы.
     *
     * @return строка идентификационного номера объекта
     */
    @Override
    public String getName() {
        return getKey();
    }

    @Override
    public ModelIdAttr attrId() {
        return (ModelIdAttr) attr(getName());
    }

    public Long getLocalId() {
        return attrId().getLocalId();
    }

    /**
     * Возвращает значение: новая модель или модель прочитана из базы данных
     * <p>
     * Если локальный номер модели, присвоенный в памяти не установлен
     * или указывает на новую модель, то она считается новой
     *
     * @return
     */
    @Override
    public boolean isNew() {
        // Null or negative local ids mark unsaved models, since getNextNewId hands out -1, -2, ...
        // for them.
        return attrId().attrLocalId().isNull() || attrId().attrLocalId().get() < 0;
    }

    public boolean isEmpty() {
        return false;
    }

    public AttrArrayList getAttrs() {
        AttrArrayList list = new AttrArrayList();
        this.onPrepareAttrs(list);
        return list;
    }

    /**
     * With no keys every entry is taken; nested Attrs groups are flattened into their own
     * attributes.
     */
    public AttrArrayList getAttrsByKeys(String... keys) {
        AttrArrayList list = new AttrArrayList();
        for (Attributable attrs : this) {
            boolean isPush = false;
            if (keys.length == 0) {
                isPush = true;
            } else {
                for (String key : keys) {
                    if (key.equals(attrs.getKey())) {
                        isPush = true;
                        break;
                    }
                }
            }
            if (isPush) {
                if (attrs instanceof Attr) {
                    list.add((Attr) attrs);
                } else {
                    ((Attrs) attrs).onPrepareAttrs(list);
                }
            }
        }

        return list;
    }

    /**
     * Returns this model's attributes whose same-named attribute in other has a different value;
     * names missing from other are skipped.
     */
    public AttrArrayList getChangedAttrs(Model other) {
        AttrArrayList result = new AttrArrayList();
        AttrArrayList attrs1 = getAttrs();
        AttrArrayList attrs2 = other.getAttrs();

        for (Attr attr1 : attrs1) {
            for (Attr attr2 : attrs2) {
                if (attr1.getName().equals(attr2.getName())) {
                    if (!attr1.equals(attr2)) {
                        result.add(attr1);
                    }
                    break;
                }
            }
        }


        return result;
    }

    /**
     * Чтение всех свойств объекта из базы данных.
     * <p>
     * Идентификация чтения производится по названию поля
     * для каждого свойства объекта.
     * <p>
     * Переопределяя метод, надо помнить, что в
     * конструкторе класса необходимо добавить
     * все поля, которые имеют отношение к записи
     * или чтению свойств.
     *
     * @param rs результсет с информацией об одном объекте
     */
    public void read(ResultSet rs) throws SQLException {
        AttrArrayList attrList = getAttrs();
        ResultSetMetaData metaData = rs.getMetaData();
        int cc = metaData.getColumnCount();
        // JDBC columns are 1-based; a column with no attribute of that name is ignored, and only
        // the first matching attribute is read.
        for (int i = 1; i <= cc; i++) {
            String fieldName = metaData.getColumnName(i);
            for (Attr attr : attrList) {
                if (attr.getName().equals(fieldName)) {
                    attr.read(rs, i);
                    break;
                }
            }
        }
    }

    public void read(JSONObject jso) {
        AttrArrayList attrList = getAttrs();
        for (Attr attr : attrList) {
            if (jso.has(attr.getName())) {
                attr.read(jso, attr.getName());
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        Model other;
        try {
            // The cast throws ClassCastException for any non-Model, which is caught here and gives
            // false.
            other = (Model) obj;
        } catch (Exception e) {
            return false;
        }

        if (!getName().equals(other.getName())) {
            return false;
        }

        AttrArrayList attrList1 = getAttrs();
        AttrArrayList attrList2 = other.getAttrs();

        // Compares by position and assumes both lists are the same length, which holds when both
        // models have the same name and layout.
        for (int i = 0; i < attrList1.size(); i++) {
            if (!attrList1.get(i).equals(attrList2.get(i))) {
                return false;
            }
        }

        return true;
    }

    public int hashCodeWithoutDependencies() {
        return this.hashCode();
    }

    public List<Object> toArrayList() {
        List<Object> list = new ArrayList<>();
        AttrArrayList attrList = getAttrs();
        for (int i = 0; i < attrList.size(); i++) {
            list.add(attrList.get(i).get());
        }
        return list;
    }

    public List<String> toNameArrayList() {
        List<String> list = new ArrayList<>();
        AttrArrayList attrList = getAttrs();
        for (int i = 0; i < attrList.size(); i++) {
            list.add(attrList.get(i).getName());
        }
        return list;
    }

    /**
     * Not synchronized, so two threads may get the same id.
     */
    public static Long getNextNewId() {
        return --lastNewId;
    }
}
