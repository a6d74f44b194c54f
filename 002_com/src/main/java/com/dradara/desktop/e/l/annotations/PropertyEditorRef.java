package com.dradara.desktop.e.l.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or type with the name of its preferred editor.
 */
@Documented
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyEditorRef {
    // Required editor name and editor class; only the suffix and the alias have defaults.
    String name();

    Class<?> editorClass();

    String suffix() default "";

    String alias() default "";
}
