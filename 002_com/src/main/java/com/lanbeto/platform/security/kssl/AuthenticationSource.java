package com.lanbeto.platform.security.kssl;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * An AuthenticationSource is a mechanism for authenticating Principals
 * based on other Principals.  Authentication is performed by verifying
 * that one Principal can authenticate another based on the contents of
 * an AuthenticationSource.
 *
 * Authentication returns a list of scheme prefixed principal names authenticated.
 */
@Managed
@KeyList(keys=@Key(name="ByName", unique=true, ordered=false, fields="name"))
public abstract class AuthenticationSource
{
    private final static String _RuntimeType = "kssl::AuthenticationSource";

    /**
     * The name is final and is the unique ByName key, so it is fixed at construction and each
     * source needs a distinct name.
     */
    public AuthenticationSource(
        final String name)
    {
        super();
        // This is the only place name is assigned, because the field is final.
        this.name = name;
    }

    /* Authenticate another principal based on a lookup in an authentication source. */
    public abstract String[] authenticate(
        final String user,
        final String data)
      throws
        AuthenticationFailure,
        AuthenticationNotAvailable;

    /* The local scheme prefixed name of the authentication source. */
    public final String name;

    /* Description of the authentication source in arbitrary text. */
    public String description;
}
