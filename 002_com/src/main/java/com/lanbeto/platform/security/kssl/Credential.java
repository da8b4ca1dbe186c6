package com.lanbeto.platform.security.kssl;

import com.lanbeto.platform.annotation.Managed;

/**
 * A Credential provides authentication information that is supplied to a
 * Principal.
 *
 * Credential provides a method for representing authentication data in
 * an abstract fashion.  A Credential may be used to provide a text name and
 * password challenge or may be used to encapsulate a Kerberos or X.509
 * certificate.
 */
@Managed
public class Credential
{
    private final static String _RuntimeType = "kssl::Credential";

    public final native void setCredentialData(
        final String data);

    public final native String getCredentialData();

    /**
     * The algorithm is passed as a plain string, so a wrong name is not caught at compile time.
     */
    public final native String getCredentialHash(
        final String algorithm);

    /* Authentication mechanism of the credential. */
    public SecMechanismType type;

    /* Mechanism specific properties. */
    public Property props[];

    /**
     * Use this to test for missing data instead of inspecting getCredentialData.
     */
    public final native boolean isCredentialEmpty();
}
