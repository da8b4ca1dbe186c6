/*
 * Concrete Service whose methods are all native: it reports supported cipher names and its state,
 * creates CipherContext and MessageDigestContext instances, and deletes them again. Every result
 * is delivered by filling an OutParameter or InOutParameter holder rather than by a return value.
 */
package com.lanbeto.platform.security.kssl.crypto;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.security.kssl.Property;

/**
 * The OpenSSL implementation of the cryptographic Service.
 */
public class OpenSSLService
    extends
        Service
{

    /* Factory Initialization. */
    protected OpenSSLService(
        )
    {
        super();
    }
    private final static String _RuntimeType = "kssl::crypto::OpenSSLService";

    @Override
    public native void getSupportedCiphers(
        final OutParameter<String[]> cipherNames);

    @Override
    public native void getState(
        final OutParameter<Property[]> properties);

    /**
     * May throw UnsupportedOperation instead of filling the holder.
     */
    @Override
    public native void createCipherContext(
        final OutParameter<CipherContext> context)
      throws
        UnsupportedOperation;

    @Override
    public native void createMessageDigestContext(
        final OutParameter<MessageDigestContext> context)
      throws
        UnsupportedOperation;

    /**
     * Takes an InOutParameter because the holder both supplies the context to delete and can be
     * written back.
     */
    @Override
    public native void deleteCipherContext(
        final InOutParameter<CipherContext> context);

    @Override
    public native void deleteMessageDigestContext(
        final InOutParameter<MessageDigestContext> context);
}
