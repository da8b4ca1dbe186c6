package com.lanbeto.platform.component;

/**
 * Thrown when a component or one of its configuration files cannot be loaded.
 */
public class ComponentException extends Exception
{
    public static final long serialVersionUID = 1L;

    public ComponentException(String message)
    {
        super(message);
    }

    public ComponentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
