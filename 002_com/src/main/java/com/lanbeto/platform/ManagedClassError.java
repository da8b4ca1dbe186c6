package com.lanbeto.platform;

/**
 * ManagedClassError is used when hot-loaded
 * or proxy class is detected.
 */

public class ManagedClassError extends Error
{
    /**
     * Extends Error, not Exception, so callers need not declare or catch it.
     */
    public static final long serialVersionUID = 1L;
    public ManagedClassError()
    {
        super();
    }
    public ManagedClassError(String message)
    {
        super(message);
    }
}
