package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to declare keys on a type (experimental).
 * <p>
 * The fields listed in the {@code fields} array
 * that declare the key must be primitive types.
 * It is not possible to automatically create a key on a reference field.
 * However, if you are certain of the "uniqueness" of the value of
 * the reference, you can create a primitive field to hold the the address
 * of the object and use reflection to set the field and create the key.
 * In this case, it is important that extra care be taken to include the
 * field in any methods that are used to compare the object.
 */

 
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface KeyList
{
    /**
     * List of keys on the type.
     */
    public Key[] keys();
}
