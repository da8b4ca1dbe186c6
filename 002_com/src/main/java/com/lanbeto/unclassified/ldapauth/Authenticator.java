/*
 * An authentication source whose credential checks are both declared native, so their logic runs
 * outside Java; the constructor only hands the name to AuthenticationSource.
 */
package com.lanbeto.unclassified.ldapauth;

import com.lanbeto.platform.security.kssl.AuthenticationFailure;
import com.lanbeto.platform.security.kssl.AuthenticationNotAvailable;
import com.lanbeto.platform.security.kssl.AuthenticationSource;

public class Authenticator extends AuthenticationSource {
    public Authenticator(String name) {
        super(name);
    }

    /**
     * Native, with the same signature as authenticate: it returns a String array or throws
     * AuthenticationFailure or AuthenticationNotAvailable.
     */
    private native String[] authenticate_super(String username, String password)
        throws AuthenticationFailure, AuthenticationNotAvailable;

    /**
     * Overrides the superclass check with a native implementation.
     */
    @Override
    public native String[] authenticate(String username, String password)
        throws AuthenticationFailure, AuthenticationNotAvailable;

    private static final String _RuntimeType = "ldapauth::Authenticator";
}
