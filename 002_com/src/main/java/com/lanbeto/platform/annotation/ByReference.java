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
 * It is not possible to assign a reference to a subclass of 
 * {@code ManagedObject} to a field that is not a subclass of 
 * {@code ManagedObject}.
 * That is, all reference fields that are subclasses of 
 * {@code ManagedObject} should consider the reference managed.
 * </p>
 * <p>
 * The field annotated with {@code ByReference} must be declared as a 
 * subtype of {@code ManagedObject}.
 * Only passing of parameters from the runtime to the client by reference
 * is supported at this time.
 * It is legal to apply the annotation to a field that is not a 
 * subclass of {@code ManagedObject}.
 * In that case, the annotation is ignored.
 * Note that when cast down to its non-managed type, the managed fields
 * of an object can be legally assigned to an unmanaged field and
 * vice versa.
 * This can lead to surprising results.
 * </p>
 *
 * <p>
 * Consider a class {@code AClass} that is declared as a subtype of 
 * {@code ManagedObject}:
 * </p>
 *
 * <pre>
 *    {@code @}Managed
 *    public class AClass extends ManagedObject
 *    {
 *        private BClass b; // a managed field
 *                          // when interpreted as a ManagedObject, b is not
 *                          // a managed field
 *    }
 * </pre>
 *
 * <p>
 * Consider a class {@code BClass} that is not a subtype of 
 * {@code ManagedObject}:
 * </p>
 * 
 * <pre>
 *    public class BClass
 *    {
 *    }
 * </pre>
 * <p>
 * Assume an instance 'b' of {@code BClass} is created with the Managed 
 * {@code new}:
 * </p>
 *
 * <pre>
 *    BClass b = Managed.{@code <BClass>}newInstance (BClass.class);
 * </pre>
 *
 * <p>
 * Now assume you want to assign 'b' to 'a.b' and tell the system you
 * want it to maintain a managed reference to 'b'.
 * The system interprets assignments to 'a.b' using Managed semantics 
 * because the field 'b' is declared as a {@code ManagedObject}.
 * By default, this assignment would cause 'b' to be copied to the 
 * transactional heap and assigned to the cloned reference.
 * In order to assign a managed reference to 'a.b', the reference field 
 * must be cast to {@code ManagedObject}.
 * That is, at the time of the assignment you do:
 * 
 * <pre>
 *    a.b = {@code (ManagedObject)}b;
 * </pre>
 * 
 * <p>
 * To do this, every time 'a.b' is accessed from anywhere, the reference
 * type used to access the field must be be cast to {@code ManagedObject}.
 * </p>
 * 
 * <p>
 * What would make the assignment {@code (ManagedObject}b) meaningful is 
 * if b is declared a subclass of {@code ManagedObject} as well:
 * </p>
 *
 * <pre>
 *    {@code @}Managed
 *    public class BClass
 *    {
 *    }
 * </pre>
 * <p>
 * Assume an instance 'b' of {@code BClass} is created with the Managed 
 * {@code new}:
 * </p>
 *
 * <pre>
 *    BClass b = Managed.{@code <BClass>}newInstance (BClass.class);
 * </pre>
 * <p>
 * Now assume you want to assign 'b' to 'a.b' and tell the system you
 * want it to maintain a managed reference to 'b'.
 * The assignment is now interpreted as a managed reference:
 * </p>
 * 
 * <pre>
 *    a.b = b;
 * </pre>
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ByReference
{

}
