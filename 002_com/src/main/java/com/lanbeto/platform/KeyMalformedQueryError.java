package com.lanbeto.platform;

/**
 * KeyMalformedQueryError is thrown when a query is malformed.
 */

public class KeyMalformedQueryError extends KeyError
{
    /**
     * Fixed serialization version; change it only when the serialized form changes.
     */
    public static final long serialVersionUID = 1L;
    public KeyMalformedQueryError()
    {
        super();
    }
    public KeyMalformedQueryError(String message)
    {
        super(message);
    }
}
