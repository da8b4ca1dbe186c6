package com.lanbeto.platform;

/**
 * KeyIllegalKeyTypeError when illegal keyType is
 * used for constructing objects.
 */

public class KeyIllegalKeyTypeError extends KeyError
{
    /**
     * Fixed serialization version; change it only if the serialized form changes.
     */
    public static final long serialVersionUID = 1L;
    public KeyIllegalKeyTypeError()
    {
        super();
    }
    public KeyIllegalKeyTypeError(String message)
    {
        super(message);
    }
}
