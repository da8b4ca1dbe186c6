package com.lanbeto.platform.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to declare a managed type.
 * <p>
 * There are currently two options for {@code allocationSpaceBytes}.
 * If non-zero, it defines the maximum size for instances of the type.
 * If zero (the default), the allocator for the type uses a
 * default ceiling on the size of instances.
 * Setting it to zero is useful for most primitive types (for example) where
 * it is appropriate to let the allocator use certain memory mechanisms
 * internally (hash tables, etc).
 * </p>
 * <p>
 * There are at most two allocators per type.
 * If dynamic locked memory is used, the size does not factor into the
 * available QAlloc types for a field.
 * It is the combination of the header and string maximums that is critical.
 * See {@code com.lanbeto.platform.annotation.*} for the types of memory
 * available at any given time.
 * </p>
 * <p>
 * If {@code dynamicLockMemory} is {@code false} (the default),
 * normal dynamic memory that is swappable
 * will be used when {@code new<type>()} is used to create an object of the
 * annotated type.
 * If {@code dynamicLockMemory} is {@code true},
 * dynamic locked memory that will not be swapped will be used when
 * {@code new<type>()} is used to create an object of the
 * annotated type.
 * If fixed locked memory is enabled for the field annotations, the
 * dynamic locked memory will be used even if enabled is not set here.
 * It will be silently upgraded to dynamic locked memory if the field
 * annotations exceed the maximum allowed for normal dynamic memory.
 * </p>
 * <ul>
 *   <li>
 *     If the dynamic swappable heap must be used outside the activator,
 *     the {@code QAllocTransientHeapType finalHeapType} parameter should
 *     be used on a per-allocator basis.
 *     It does not participate in the static type metadata.
 *   </li>
 *   <li>
 *     If field level locked memory is disabled, this setting can be used to
 *     make all space used by instances of the type in heaps
 *     using fixed locked memory.
 *     In addition, because the field level locked memory is released 
 *     when the heap is destroyed, the entire type's managed memory use
 *     will be locked memory that is reclaimed during destruction.
 *     It may also be freed with {@code releaseObjectMemory} for each 
 *     managed type once the type has been made "final".
 *   </li>
 * </ul>
 */

 
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Managed
{
    /**
     * Maximum bytes this allocator can produce.
     */
    public long allocationSpaceBytes() default 0;

    /**
     * Use dynamic locked memory when allocating an instance.
     */
    public boolean dynamicLockMemory() default false;
}
