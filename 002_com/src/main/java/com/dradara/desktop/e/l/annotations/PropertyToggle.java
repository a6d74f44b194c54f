/*
 * Runtime-retained annotation for types and fields that carries a required key, an enabled flag
 * that is false unless set, and an optional alias string.
 */
package com.dradara.desktop.e.l.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property with a toggle flag.
 */
@Documented
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyToggle {
    String key();

    boolean enabled() default false;

    String alias() default "";
}
