/*
 * Checked exception that the initialize, key, encrypt, decrypt and digest methods of the crypto
 * contexts declare; constructors forward message and cause to Exception.
 */
package com.lanbeto.platform.security.kssl;

/**
 * This exception is returned when an operation fails.
 */
public class OperationError
    extends
        java.lang.Exception
{
    public OperationError(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public OperationError(
         final String msg)
    {
        super(msg);
    }
    public OperationError(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public OperationError()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    /**
     * Separate from getMessage(); no constructor assigns it.
     */
    public String msg;
}
