/*
 * Signals misuse of a management target as an Error, so it needs no throws clause and passes
 * through catch (Exception) handlers.
 */
package com.lanbeto.platform.management;

/**
 *  Wrapper for target usage exceptions.
 */
public class TargetError extends Error
{
    private static final long serialVersionUID = 1L;

    /**
     * Package-private constructors mean only code in this package can create the error.
     */
    TargetError(String message)
    {
        super(message);
    }

    TargetError(String message, Throwable cause)
    {
        super(message, cause);
    }
}
