package com.lanbeto.platform;

/**
 * The KeyManager provides a method for constructing queries
 * for a given managed class type.
 */

public class KeyManager<T>
{
    /**
     * Returns a KeyQuery object representing a Key for this
     * class.
     * <p>
     * The key name that is supplied for the keyName
     * parameter must be defined in the class.
     * If the specified keyName is not defined in the class,
     * then the com.lanbeto.platform.KeyUnknownKeyNameError exception is thrown.
     * <p>
     * Once the query is constructed, it can be reused with different values.
     *
     * @param klass The managed class.
     * @param keyName  The key name (or alternate key name) to construct the key query.
     *
     * @return A KeyQuery object.
     *
     * @throws com.lanbeto.platform.KeyUnknownKeyNameError
     *          Thrown if the keyName is not found in the definition of this class.
     *
     * @see com.lanbeto.platform.KeyQuery
     */
    public KeyQuery<T> createKeyQuery(Class<T> klass, String keyName)
        throws KeyUnknownKeyNameError
    {
        // The key name is resolved by the KeyQuery constructor, which is the source of the
        // declared KeyUnknownKeyNameError. klass only fixes the type.
        return new KeyQuery<T>(klass, keyName);
    }

    /**
     * Same as the Class form, but the class is given by name. The type argument T is not checked
     * against className here, so a mismatch is not caught at this point.
     */
    public KeyQuery<T> createKeyQuery(String className, String keyName)
        throws KeyUnknownKeyNameError
    {
        return new KeyQuery<T>(className, keyName);
    }

    /**
     * It is used to perform updates to the "key indexes". Since query
     * key lookups involve doing index look-ups the indexes must be modified when the state of
     * the key changes.
     *
     * @param inst The managed object.
     *
     * @throws com.lanbeto.platform.ObjectNotUniqueError
     *       If the update would cause a not-unique constraint to be broken.
     * @throws com.lanbeto.platform.ManagedClassError  Hot-loaded or proxy class.
     */
    public static void updateIndexes(Object inst)
        throws ObjectNotUniqueError, ManagedClassError
    {
        // The native side works on the object reference, so the object is converted before the
        // call. ObjectNotUniqueError reaches the caller from the native index update.
        _updateIndexes(ManagedObject.getObjectReference(inst, "updateIndexes"));
    }

    /**
     * Returns the key data buffer for the key specified by
     * keyName.
     *
     * @param inst The managed object.
     * @param keyName The key name.
     *
     * @return the key data buffer for the key specified by
     * keyName
     *
     * @throws com.lanbeto.platform.ManagedClassError  Hot-loaded or proxy class.
     * @throws com.lanbeto.platform.KeyUnknownKeyNameError
     *         The key is not defined for this class.
     */
    public static byte[] getKeyData(Object inst, String keyName)
        throws ManagedClassError,
               KeyUnknownKeyNameError
    {
        // keyName is passed through unchecked, so an unknown key name is reported by the native
        // lookup.
        return _getKeyData(
            ManagedObject.getObjectReference(inst, "getKeyData"),
            keyName);
    }

    private static native void _updateIndexes(byte[] ref);

    private static native byte[] _getKeyData(
        byte[] ref, String keyName);
}
