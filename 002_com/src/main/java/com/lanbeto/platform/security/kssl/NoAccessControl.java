/*
 * Checked exception carrying an optional message and cause, both passed straight to Exception.
 */
package com.lanbeto.platform.security.kssl;

public class NoAccessControl
    extends
        java.lang.Exception
{
    public NoAccessControl(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public NoAccessControl(
         final String msg)
    {
        super(msg);
    }
    public NoAccessControl(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public NoAccessControl()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    /**
     * Separate from getMessage(); the constructors leave it null.
     */
    public String msg;
}
