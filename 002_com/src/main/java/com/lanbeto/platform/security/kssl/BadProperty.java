/*
 * Checked exception that the initialize methods of CipherContext and MessageDigestContext declare
 * for an invalid supplied property; the constructors forward message and cause to Exception.
 */
package com.lanbeto.platform.security.kssl;

/**
 * This exception is returned when a supplied property is not valid.
 */
public class BadProperty
    extends
        java.lang.Exception
{
    public BadProperty(
         final String msg,
         final java.lang.Throwable cause)
    {
        super(msg, cause);
    }
    public BadProperty(
         final String msg)
    {
        super(msg);
    }
    public BadProperty(
         final java.lang.Throwable cause)
    {
        super(cause);
    }
    public BadProperty()
    {
        super();
    }
    public static final long serialVersionUID = 1L;
    /**
     * Separate from getMessage(); the constructors leave it null.
     */
    public String msg;
}
