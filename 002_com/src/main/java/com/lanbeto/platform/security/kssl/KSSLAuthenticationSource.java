package com.lanbeto.platform.security.kssl;

/**
 * A KSSLAuthenticationSource provides an implementation of a simple AuthenticationSource.
 */
public class KSSLAuthenticationSource
    extends
        AuthenticationSource
{
    /**
     * The base class stores name as the final, unique ByName key.
     */
    public KSSLAuthenticationSource(
        final String name)
    {
        super(name);
    }
    /**
     * Shadows the base class field of the same name, because both are private.
     */
    private final static String _RuntimeType = "kssl::KSSLAuthenticationSource";

    /* Authenticate a principal based on supplied authentication data. */
    @Override
    public native String[] authenticate(
        final String user,
        final String data)
      throws
        com.lanbeto.platform.security.kssl.AuthenticationFailure,
        com.lanbeto.platform.security.kssl.AuthenticationNotAvailable;
}
