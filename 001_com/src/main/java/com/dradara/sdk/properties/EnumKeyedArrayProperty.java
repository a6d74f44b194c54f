/*
 * Keyed-array counterpart of EnumArrayProperty: items are all constants of one enum in declaration
 * order, and titles are their raw names at matching indexes.
 */
package com.dradara.sdk.properties;

public abstract class EnumKeyedArrayProperty<E extends Enum<E>> extends KeyedArrayProperty<E> {

    private final Class<E> enumClass;

    protected EnumKeyedArrayProperty(Class<E> enumClass) {
        if (enumClass == null)
            throw new IllegalArgumentException("enumClass must not be null");
        this.enumClass = enumClass;
    }

    @Override
    protected E[] defineItems() {
        return enumClass.getEnumConstants();
    }

    @Override
    protected String[] defineTitles() {
        E[] items = enumClass.getEnumConstants();
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Uses name() rather than a display string, so renaming a constant changes its title;
            // a subclass can override this to localize.
            out[i] = items[i].name();
        }
        return out;
    }
}
