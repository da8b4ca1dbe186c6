/*
 * Checked exception declared by Principal.authenticate, alongside AuthenticationFailure and
 * ExpiredCredential; each constructor forwards its message and cause unchanged to Exception.
 */
package com.lanbeto.platform.security.kssl;

/**
 * This exception is returned by references to authentication mechanisms.
 */
public class CredentialRequired
    extends
        java.lang.Exception
{
    public CredentialRequired(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public CredentialRequired(
         final String msg)
    {
        super(msg);
    }
    public CredentialRequired(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public CredentialRequired()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    /**
     * Separate from getMessage(); no constructor assigns it, so it stays null.
     */
    public String msg;
}
