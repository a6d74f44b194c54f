package org.cydebex.core.localization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A localized string constant: its key, its default text and its Russian text.
 * LocalizedProcessor writes them to localization/generated[_suffix][_ru].properties.
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.TYPE, ElementType.METHOD, ElementType.LOCAL_VARIABLE})
public @interface Localized {
    // This is the generated property key. Source retention means the annotation is not visible at
    // runtime.
    String key();

    String def();

    String ru();
}
