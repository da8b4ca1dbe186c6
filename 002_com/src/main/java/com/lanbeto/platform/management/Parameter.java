package com.lanbeto.platform.management;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for a management method's parameters. It defines the parameter's
 * name, description, whether the parameter is required, and its default value.
 *
 * The name of a parameter is required. This annotatioon defines the name
 * which will be used on the command line to identify that parameter.
 *
 * To define a default value for a parameter use this annotation with a
 * Default annotation. For example to use "default value" as the default
 * value for parameter x, the annotation would be:
 * @Parameter(name="x", defaultValue = @Default(value="default value", provided = true))
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@java.lang.annotation.Target(ElementType.PARAMETER)
public @interface Parameter {
    /**
     *
     * @return The parameter's name. This is the name which will be used on the
     * command line to identify the parameter.
     */
    String name();

    /**
     *
     * @return The parameter's description.
     */
    String description() default "";

    /**
     *
     * @return true if the parameter is required; false otherwise.
     */
    boolean required() default false;

    /**
     *
     * @return The parameter's default value.
     */
    Default defaultValue() default @Default(value = "", provided = false);
}
