package com.lanbeto.platform.swbuiltin;

/** Object utility methods */
public final class ObjectServices
{
    /**
     * Return true if the object passed in was created in the transaction
     * @deprecated
     */
    @Deprecated
    public static final native boolean createdInTransaction(
        final Object object);

    /**
     * Returns true if the object passed in was deleted in the transaction
     * @deprecated
     */
    @Deprecated
    public static final native boolean deletedInTransaction(
        final Object object);

    /**
     * Returns true if the object passed in was modified in the transaction
     * @deprecated
     */
    @Deprecated
    public static final native boolean modifiedInTransaction(
        final Object object);

    /**
     * Flush changes to this object.
     * @deprecated
     */
    @Deprecated
    public static final native void flush(
        final Object object);

    /**
     * Convert an object to a string representation. It may be
     * converted back to an object using a call to stringToObject.
     * @deprecated
     */
    @Deprecated
    public static final native String objectToString(
        final Object object);

    /**
     * Convert a previously serialized object in string form back into an
     * object.
     * @deprecated
     */
    @Deprecated
    public static final native Object stringToObject(
        final String string);

    /**
     * Run some code inside a transaction context.
     */
    @Deprecated
    public static final native void runObjectNotifier(
        final ObjectNotifier notifier);

    /* Hide constructor */
    private ObjectServices(
        )
    {
        // A private constructor, so these utilities are static only. The result of objectToString
        // is meant to be passed back to stringToObject. runObjectNotifier runs an ObjectNotifier
        // in a transaction.
        super();
    }

    private final static String _RuntimeType = "swbuiltin::ObjectServices";

}
