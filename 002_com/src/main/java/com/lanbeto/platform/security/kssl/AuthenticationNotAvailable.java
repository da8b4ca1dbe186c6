/*
 * Checked exception that AuthenticationSource.authenticate and its implementations declare when
 * authentication cannot be carried out; each constructor hands its message and cause unchanged to
 * Exception.
 */
package com.lanbeto.platform.security.kssl;

/**
 * This exception is returned by references to authentication mechanisms.
 */
public class AuthenticationNotAvailable
    extends
        java.lang.Exception
{
    public AuthenticationNotAvailable(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public AuthenticationNotAvailable(
         final String msg)
    {
        super(msg);
    }
    public AuthenticationNotAvailable(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public AuthenticationNotAvailable()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    /**
     * Separate from getMessage(); no constructor assigns it, so it stays null unless set directly.
     */
    public String msg;
}
