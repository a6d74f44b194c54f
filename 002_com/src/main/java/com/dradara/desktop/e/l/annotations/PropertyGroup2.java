/*
 * Runtime-retained annotation for types and fields that carries a required key string and an
 * optional alias. Reflection can read it while the program runs.
 */
package com.dradara.desktop.e.l.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the property section group's name.
 */
@Documented
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyGroup2 {
    String key();

    String alias() default "";
}
