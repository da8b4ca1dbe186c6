package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to control the passing mode of an object.
 * <p>
 * For a field that is a subclass of {@code ManagedObject}, using this 
 * annotation will cause the object to always be copied when assigned 
 * and passed as both a parameter and return value.
 * If no annotation is used, passing by reference will be used, except 
 * on RPCs where pass by value is still used.
 * It is legal to apply the annotation to a field that is not a 
 * subclass of {@code ManagedObject}.
 * In that case, the annotation is ignored.
 * </p>
 * <p>
 * Consider a class {@code AClass} that is declared as a subtype of 
 * {@code ManagedObject}:
 * </p>
 * 
 * <pre>
 *    @Managed
 *    public class AClass extends ManagedObject
 *    {
 *        @ByValue
 *        private BClass b; // a managed field
 *                          // when interpreted as a ManagedObject, b is not
 *                          // a managed field
 *    }
 * </pre>
 *
 * <pre>
 *    @Managed
 *    public class BClass extends ManagedObject
 *    {
 *    }
 * </pre>
 * <p>
 * Assume an instance 'b' of {@code BClass} is created with the Managed 
 * {@code new}:
 * </p>
 * 
 * <pre>
 *    BClass b = Managed.<BClass>newInstance (BClass.class);
 * </pre>
 * <p>
 * The assignment is now interpreted as a managed reference:
 * </p>
 * 
 * <pre>
 *    a.b = b;
 * </pre>
 * <p>
 * Now assume you want to assign 'b' to 'a.b' and tell the system you
 * want it to make a copy of 'b' and make a managed reference to the copy.
 * By declaring the field 'b' with the {@code @ByValue} annotation, the system
 * interprets assignments to 'a.b' using Managed semantics because the
 * field 'b' is declared as a {@code ManagedObject}.
 * The copy that is made by the system is shallow.
 * That is, primitive fields and references to other managed objects
 * are copied and reference fields to unmanaged types are not.
 * </p>
 * 
 * <p>
 * If the field 'b' is a subclass of {@code ManagedObject}, and is not
 * annotated with {@code @ByValue}, its reference will be assigned to
 * 'a.b' as a managed reference.
 * That is, there will simply be a single pointer on the heap to the
 * system allocated instance of {@code BClass}.
 * </p>
 * 
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ByValue
{
    
}
