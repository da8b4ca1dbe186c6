/*
 * A checked exception for an unsupported cryptographic operation; unlike
 * java.lang.UnsupportedOperationException it extends Exception, so callers must catch or declare
 * it.
 */
package com.lanbeto.platform.security.kssl.crypto;

/**
 * This exception is returned when a cryptographic operation is not supported.
 */
public class UnsupportedOperation
    extends
        java.lang.Exception
{
    public UnsupportedOperation(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public UnsupportedOperation(
         final String msg)
    {
        super(msg);
    }
    /**
     * The message defaults to cause.toString(), or null when the cause is null.
     */
    public UnsupportedOperation(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public UnsupportedOperation()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    public String msg;
}
