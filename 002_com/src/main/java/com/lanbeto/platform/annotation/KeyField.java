package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used on both parameter passed to lookup method and the lookup
 * method itself to attach use to key fields.
 */
@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface KeyField
{
    /**
     * Field name.
     */
    String fieldName();
}
