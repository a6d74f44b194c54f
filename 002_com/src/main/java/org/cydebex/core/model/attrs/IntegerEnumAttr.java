package org.cydebex.core.model.attrs;

/**
 * Аттрибут, тип данных которого {@link Integer}, но он может ограничен набором значений.
 */
public abstract class IntegerEnumAttr extends IntegerAttr {

    public IntegerEnumAttr(String key) {
        super(key);
        // getDefault is called during the superclass construction, before any subclass fields are
        // set, so it must not depend on subclass fields.
        super.set(this.getDefault());
    }

    /**
     * Аттрибут типа Enum не может быть null, поэтому метод всегда возвращает false. См.
     * {@link #clean()}
     */
    protected boolean isMustBeNull() {
        return false;
    }

    /**
     * Получить список значений.
     * 
     * @return массив значений
     */
    public abstract int[] getIndexes();

    public abstract Integer getDefault();

    /**
     * Очистить значение, то-есть установать значение по умолчанию, а не <code>null</code>.
     */
    @Override
    public void clean() {
        // Clearing never gives null; the attribute goes back to its default.
        super.set(this.getDefault());
    }

    @Override
    public void set(Integer value) {
        // Null and values not in getIndexes both fall back to getDefault, e.g. indexes {1,2} with
        // 7 given store the default.
        if (value == null) {
            super.set(getDefault());
            return;
        }
        // проверка входящего значения со списком возможных
        for (int index : getIndexes()) {
            if (value == index) {
                super.set(value);
                return;
            }
        }
        // входящее значение не находится в списке поддерживаемых
        super.set(getDefault());
    }

    /**
     * Returns the position in getIndexes, not the value itself: 0 when the value is missing from
     * the list, and -1 only when the value is null.
     */
    public int getIndex() {
        if (isNull()) {
            return -1;
        }
        int val = get();
        int[] list = this.getIndexes();
        for (int i = 0; i < list.length; i++) {
            if (val == list[i]) {
                return i;
            }
        }
        return 0;
    }
}
