package com.lanbeto.platform;

/**
 * KeyIllegalFieldError when illegal fieldName specified
 * is used for constructing objects.
 */

public class KeyIllegalFieldError extends KeyError
{
    /**
     * Fixed serialization version; change it only when the serialized form changes.
     */
    public static final long serialVersionUID = 1L;
    public KeyIllegalFieldError()
    {
        super();
    }
    public KeyIllegalFieldError(String message)
    {
        super(message);
    }
}
