package com.lanbeto.platform;

/**
 * DataError is used when data cannot be packed or unpacked.
 */
public class DataError extends Error
{
    /**
     * Extends Error, not Exception, so callers need not declare or catch it.
     */
    public static final long serialVersionUID = 1L;
    public DataError(String message)
    {
        super(message);
    }
    public DataError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
