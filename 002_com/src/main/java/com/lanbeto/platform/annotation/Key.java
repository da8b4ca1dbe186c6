package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to declare a key on a type.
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
public @interface Key
{
    /**
     * Key name.
     */
    String name();
    /**
     * Fields participating in the key.
     */
    String[] fields();
    /**
     * Key is unique.
     */
    boolean unique() default true;
    /**
     * Elements should be kept in ascending or descending lexical order.
     */
    boolean ordered() default false;
    /**
     * Elements may be modified in place.
     */
    boolean mutable() default false;
}
