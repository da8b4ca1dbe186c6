package com.lanbeto.platform;

/**
 * KeyIncompleteError is thrown when a key is incomplete.
 */

public class KeyIncompleteError extends KeyError
{
    /**
     * Fixed serialization version; keep it unless the serialized form changes.
     */
    public static final long serialVersionUID = 1L;
    public KeyIncompleteError()
    {
        super();
    }
    public KeyIncompleteError(String message)
    {
        super(message);
    }
}
