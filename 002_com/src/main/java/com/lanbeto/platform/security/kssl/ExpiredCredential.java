/*
 * Checked exception declared by Principal.authenticate, next to AuthenticationFailure and
 * CredentialRequired; each constructor forwards its message and cause unchanged to Exception.
 */
package com.lanbeto.platform.security.kssl;

/**
 * This exception is returned by references to authentication mechanisms.
 */
public class ExpiredCredential
    extends
        java.lang.Exception
{
    public ExpiredCredential(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public ExpiredCredential(
         final String msg)
    {
        super(msg);
    }
    public ExpiredCredential(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public ExpiredCredential()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    /**
     * Separate from getMessage(); no constructor assigns it, so it stays null.
     */
    public String msg;
}
