/*
 * Supplies the names of the service, ciphers, digests, the cipher mode property and key labels,
 * each from a native static method rather than a compile-time constant, so the values are only
 * known at run time.
 */
package com.lanbeto.platform.security.kssl.crypto;

/**
 * Names of the services, ciphers, digests and labels used with the
 * cryptographic services.
 */
public class Const
{
    public static final native String OpenSSLServiceName();

    public static final native String DESCipher();

    public static final native String BlowFishCipher();

    public static final native String CipherModeProperty();

    public static final native String MD5MessageDigest();

    public static final native String SHA1MessageDigest();

    public static final native String SymmetricKeyLabel();

    public static final native String PublicKeyLabel();

    public static final native String PrivateKeyLabel();

    public static final native String InitializationVectorLabel();

    /**
     * Private constructor: the class holds only static methods and cannot be instantiated from
     * outside.
     */
    private Const(
        )
    {
        super();
    }

}
