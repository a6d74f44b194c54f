package com.dradara.desktop.e.l.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property with possible choices for the user to select.
 */
@Documented
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyOptions {
    // Required key for the options; the choices below default to an empty array.
    String key();

    // Empty by default, so an annotation without choices offers nothing to select.
    String[] choices() default{};

    String alias() default "";
}
