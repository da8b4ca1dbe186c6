package com.lanbeto.platform.security.kssl;

import com.lanbeto.platform.annotation.Managed;

/**
 * The Principal class encapsulates the principal.  A principal is any entity
 * that requires authentication.  One distinct principal is bound to each
 * thread.
 */
@Managed
public class Principal
{
    private final static String _RuntimeType = "kssl::Principal";

    /* Principal API. */
    public final native void authenticate()
      throws
        com.lanbeto.platform.security.kssl.AuthenticationFailure,
        com.lanbeto.platform.security.kssl.ExpiredCredential,
        com.lanbeto.platform.security.kssl.CredentialRequired;

    /**
     * Throws NotAuthenticated, so callers must handle ending a session that is not authenticated.
     */
    public final native void endSession()
      throws
        com.lanbeto.platform.security.kssl.NotAuthenticated;

    public final native void addCredential(
        final Credential cred);

    /**
     * Keep the returned Credential; removeCredential and resetCredential take the Credential
     * object itself, not its text.
     */
    public final native Credential addTextCredential(
        final String data);

    public final native void removeCredential(
        final Credential cred);

    public final native void clearCredentials(
        );

    /**
     * Replaces oldCred with newCred and can fail with AuthenticationFailure.
     */
    public final native void resetCredential(
        final Credential oldCred,
        final Credential newCred)
      throws
        com.lanbeto.platform.security.kssl.AuthenticationFailure;

    public final native boolean isAuthenticated(
        );

    /**
     * Identifier of the principal.
     */
    public String name;

    /* Property information for mechanism specific details. */
    public Property props[];
}
