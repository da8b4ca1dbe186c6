/*
 * Defines a meta-annotation, readable at runtime and allowed only on annotation types, that holds
 * a default value as a string and a flag that is true unless set.
 */
package com.lanbeto.platform.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
  * Annotation used to provide default values.
  */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.ANNOTATION_TYPE)
public @interface Default {
    /**
     * Has no default, so each use of the annotation must give it.
     */
    String value();

    boolean provided() default true;
}
