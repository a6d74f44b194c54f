/*
 * Restricts a string attribute to four resource-type names, with one predicate per name. Any other
 * value clears the attribute.
 */
package com.dradara.model.attr;

import java.util.Arrays;

import org.cydebex.core.model.attrs.StringAttr;

/**
 * Тип ресурса
 */
public final class SourceTypeAttr extends StringAttr {

    public final static String sourceValue = "source";
    public final static String templateValue = "template";
    public final static String deviceValue = "device";
    public final static String dbpreviewValue = "dbpreview";
    public final static String[] values = {
            sourceValue, templateValue, deviceValue, dbpreviewValue
    };

    public SourceTypeAttr(String name) {
        super(name);
    }

    @Override
    public final void set(String value) {
        // This is an exact, case-sensitive match. Both null and "Source" clear the attribute,
        // because List.contains finds neither.
        if (!Arrays.asList(values).contains(value)) {
            clean();
        } else {
            super.set(value);
        }
    }

    private boolean isSource() {
        // A null get() yields false, since the constant is the receiver.
        return sourceValue.equals(get());
    }

    private boolean isTemplate() {
        return templateValue.equals(get());
    }

    private boolean isDevice() {
        return deviceValue.equals(get());
    }

    private boolean isDbpreview() {
        return dbpreviewValue.equals(get());
    }

    /**
     * Applies the same membership rule as set, without touching an instance.
     */
    private static boolean isValid(String value) {
        return Arrays.asList(values).contains(value);
    }
}
