/*
 * Abstract provider interface for a cryptographic service. Callers query the supported cipher
 * names and the service state, obtain cipher or digest contexts from the create methods, and pass
 * those contexts back to the matching delete methods. All results travel through OutParameter or
 * InOutParameter holders instead of return values.
 */
package com.lanbeto.platform.security.kssl.crypto;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.security.kssl.Property;

/**
 * The Service class provides the service provider interface for
 * cryptographic ciphering services.
 */
@Managed
@KeyList(keys=@Key(name="PrimaryKey", unique=true, ordered=false, fields="name"))
public abstract class Service
{
    private final static String _RuntimeType = "kssl::crypto::Service";

    /* Factory Initialization. */
    protected Service(
        )
    {
        super();
    }

    /* Constant properties returned by the Factory. */
    public abstract void getSupportedCiphers(
        final OutParameter<String[]> cipherNames);

    /**
     * State is reported as an array of Property values placed in the holder.
     */
    public abstract void getState(
        final OutParameter<Property[]> properties);

    /* Factory Creation of objects. */
    public abstract void createCipherContext(
        final OutParameter<CipherContext> context)
      throws
        UnsupportedOperation;

    /**
     * Implementations may throw UnsupportedOperation when they offer no digest contexts.
     */
    public abstract void createMessageDigestContext(
        final OutParameter<MessageDigestContext> context)
      throws
        UnsupportedOperation;

    public abstract void deleteCipherContext(
        final InOutParameter<CipherContext> context);

    public abstract void deleteMessageDigestContext(
        final InOutParameter<MessageDigestContext> context);

    /**
     * The unique PrimaryKey key is declared over this field, so services are told apart by name.
     */
    public final String name = null;
}
