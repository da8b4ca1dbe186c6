package com.lanbeto.platform;

/**
 * KeyNullValueError when null value passed
 * is used for constructing objects.
 */

public class KeyNullValueError extends KeyError
{
    /**
     * Fixed serialization version; change it only when the serialized form changes.
     */
    public static final long serialVersionUID = 1L;
    public KeyNullValueError()
    {
        super();
    }
    public KeyNullValueError(String message)
    {
        super(message);
    }
}
