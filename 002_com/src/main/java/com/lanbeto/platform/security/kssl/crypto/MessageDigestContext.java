package com.lanbeto.platform.security.kssl.crypto;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.security.kssl.BadProperty;
import com.lanbeto.platform.security.kssl.OperationError;
import com.lanbeto.platform.security.kssl.Property;

/**
 * The MessageDigestContext class provides the interface for accessing a message
 * digest algorithm.  The context provides routines for computing message
 * digests and message authentication codes on arbitrary blocks of data.
 */
@Managed
public abstract class MessageDigestContext
{
    private final static String _RuntimeType = "kssl::crypto::MessageDigestContext";

    /* Factory Initialization. */
    protected MessageDigestContext()
    {
        super();
    }

    /**
     * digestName is a string; crypto Const supplies the MD5 and SHA1 names.
     */
    public abstract void initialize(
        final String digestName,
        final Property[] props)
      throws
        OperationError,
        BadProperty;

    public abstract void getMessageDigest(
        final String data,
        final OutParameter<String> messageDigest)
      throws
        OperationError;

    /**
     * The key comes before the data; swapping the two compiles but produces a different code.
     */
    public abstract void getMessageAuthenticationCode(
        final String key,
        final String data,
        final OutParameter<String> messageAuthenticationCode)
      throws
        OperationError;
}
