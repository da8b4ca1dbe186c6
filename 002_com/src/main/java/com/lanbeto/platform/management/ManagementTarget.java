package com.lanbeto.platform.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to specify information about managed objects. Managed objects
 * are registered as targets for management operations.
 *
 * This annotation defines the name of the target and the target's description.
 * The name of the target can be used to specify which target to order a
 * command. For example, the administration command
 * execute -target target_name [command-specific-parameters]
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.TYPE)
public @interface ManagementTarget {
    /**
     *
     * @return The target's name.
     */
    String name();

    /**
     * @return The target's description.
     */
    String description() default "";
}
