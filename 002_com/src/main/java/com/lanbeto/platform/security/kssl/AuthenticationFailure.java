/*
 * A checked exception for a failed authentication; each constructor hands its message and cause to
 * Exception, so getMessage and getCause report them.
 */
package com.lanbeto.platform.security.kssl;

/**
 * This exception is returned when authentication fails.
 */
public class AuthenticationFailure
    extends
        java.lang.Exception
{
    public AuthenticationFailure(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public AuthenticationFailure(
         final String msg)
    {
        super(msg);
    }
    /**
     * With only a cause, Throwable takes the message from cause.toString(), or null when the cause
     * is null.
     */
    public AuthenticationFailure(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public AuthenticationFailure()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    public String msg;
}
