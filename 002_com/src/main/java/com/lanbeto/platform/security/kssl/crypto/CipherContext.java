package com.lanbeto.platform.security.kssl.crypto;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.security.kssl.BadProperty;
import com.lanbeto.platform.security.kssl.OperationError;
import com.lanbeto.platform.security.kssl.Property;

/**
 * The CipherContext class provides the interface for accessing the
 * ciphering engine.  The context provides routines for performing encryption
 * and decryption on arbitrary blocks of data.
 */
@Managed
public abstract class CipherContext
{
    private final static String _RuntimeType = "kssl::crypto::CipherContext";

    /**
     * The cipher is chosen by a string name; crypto Const supplies the DES and Blowfish names. An
     * invalid property raises BadProperty.
     */
    public abstract void initialize(
        final String cipherName,
        final Property[] data)
      throws
        OperationError,
        BadProperty;

    /* Configuration of a ciphering session by setting key data. */
    public abstract void setKeyData(
        final String keyIdentifier,
        final String data)
      throws
        OperationError;

    /* Encryption and Decryption */
    public abstract void encrypt(
        final String data,
        final Property[] cipherProperties,
        final OutParameter<String> result)
      throws
        OperationError;

    /**
     * Mirrors encrypt: the text is returned through the OutParameter, and any failure raises
     * OperationError.
     */
    public abstract void decrypt(
        final String data,
        final Property[] cipherProperties,
        final OutParameter<String> result)
      throws
        OperationError;
}
