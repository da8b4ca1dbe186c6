package com.lanbeto.platform;

/**
 * KeyUnknownKeyNameError when key name is unknown
 * is used for constructing KeyQuery objects.
 */

public class KeyUnknownKeyNameError extends KeyError
{
    /**
     * Fixed serialization version; change it only if the serialized form becomes incompatible.
     */
    public static final long serialVersionUID = 1L;
    public KeyUnknownKeyNameError()
    {
        super();
    }
    public KeyUnknownKeyNameError(String message)
    {
        super(message);
    }
}
