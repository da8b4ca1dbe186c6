/*
 * A checked exception reporting that a principal is not authenticated; its message and cause go
 * unchanged to Exception, so callers must catch or declare it.
 */
package com.lanbeto.platform.security.kssl;

/**
 * This exception is returned when a principal is not authenticated.
 */
public class NotAuthenticated
    extends
        java.lang.Exception
{
    public NotAuthenticated(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public NotAuthenticated(
         final String msg)
    {
        super(msg);
    }
    /**
     * Given only a cause, the message becomes cause.toString(), or null if the cause is null.
     */
    public NotAuthenticated(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public NotAuthenticated()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    public String msg;
}
