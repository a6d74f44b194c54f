/*
 * Integer attribute limited to a subclass-defined set of allowed values, falling back to the
 * subclass default for null or any unlisted value.
 */
package org.cydebex.core.model.attrs;

public abstract class IntegerEnumAttr extends IntegerAttr {

    public IntegerEnumAttr(String key) {
        super(key);
        super.set(getDefault());
    }

    protected boolean isMustBeNull() {
        return false;
    }

    public abstract int[] getIndexes();

    public abstract Integer getDefault();

    /**
     * Cleaning restores the default instead of null.
     */
    @Override
    public void clean() {
        super.set(getDefault());
    }

    @Override
    public void set(Integer value) {
        if (value == null) {
            super.set(getDefault());
            return;
        }

        // Example: with allowed values {1,3,7} and default 1, set(3) keeps 3 and set(5) stores 1.
        for (int i : getIndexes()) {
            if (value == i) {
                super.set(value);
                return;
            }
        }
        super.set(getDefault());
    }

    /**
     * Returns the value's position in getIndexes: 7 gives 2 with the values above, null gives -1,
     * and an unlisted value gives 0.
     */
    public int getIndex() {
        if (isNull()) {
            return -1;
        }
        int value = get();
        int[] indxs = getIndexes();

        for (int ix = 0; ix < indxs.length; ix++) {
            if (value == indxs[ix]) {
                return ix;
            }
        }
        return 0;
    }
}
