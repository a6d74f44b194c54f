/*
 * Base for array properties whose items are all constants of one enum, in declaration order. The
 * titles are the raw constant names, so titles[i] always belongs to items[i].
 */
package com.dradara.sdk.properties;

public abstract class EnumArrayProperty<E extends Enum<E>> extends ArrayProperty<E> {

    private final Class<E> enumClass;

    protected EnumArrayProperty(Class<E> enumClass) {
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
            // Uses name() rather than a display string; subclasses such as FontStyleProperty
            // replace this with localized titles.
            out[i] = items[i].name();
        }
        return out;
    }
}
