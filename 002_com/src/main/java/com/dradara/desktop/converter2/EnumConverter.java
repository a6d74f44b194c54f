/*
 * Converts enum constants to their declared names and back for JavaFX controls. Parsing uses the
 * exact constant name, so toString output always parses back to the same constant.
 */
package com.dradara.desktop.converter2;

import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumConverter<T extends Enum> extends StringConverter<T> {
    private static final Logger log = LoggerFactory.getLogger(EnumConverter.class);

    private Class<? extends T> enumClass;

    public EnumConverter(Class<? extends T> clazz) {
        this.enumClass = clazz;
    }

    private static String nameOf(Enum value) {
        if (value == null) {
            return null;
        }

        return value.name();
    }

    private T parseEnum(String value) {
        if (value == null) {
            return null;
        }

        try {
            // Enum.valueOf needs the exact, case-sensitive constant name; any failure is logged
            // and yields null instead of being thrown.
            return (T) Enum.valueOf(enumClass, value);
        } catch (Exception e) {
            log.error("Could not parse enum value: " + value, e);
            return null;
        }
    }

    @Override
    public T fromString(String string) {
        return parseEnum(string);
    }

    @Override
    public String toString(T object) {
        return nameOf(object);
    }
}
