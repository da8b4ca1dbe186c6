package com.lanbeto.store;

/**
 * Database run-time support methods.
 */
final class StoreUtil
{
    /**
     * Private and never read in Java. Every method here is native, and the lookups return base
     * types that callers narrow.
     */
    private static final String _RuntimeType = "store::StoreUtil";

    /**
     * This class cannot be instantiated.
     */
    private StoreUtil()
    {
    }

    /**
     * Clear a notifier of the respective kind at shutdown.
     *
     * @param notifierName Name of notifier.
     * @param nodeName Name of node.
     */
    public static final native void shutdownClearExtentNotifier(String notifierName, String nodeName);
    /**
     * This is the query-notifier variant, with the same parameters as shutdownClearExtentNotifier.
     */
    public static final native void shutdownClearQueryNotifier(String notifierName, String nodeName);
    /**
     * This is the record-notifier variant, with the same parameters as
     * shutdownClearExtentNotifier.
     */
    public static final native void shutdownClearRecordNotifier(String notifierName, String nodeName);

    /**
     * Return installed notifier associated with a class.
     *
     * @param className Name of class associated with notifier to retrieve.
     * @return Notifier associated with specified class or null if no
     * extent notifier exists.
     */
    static final native ExtentBase getExtentNotifier(String className);

    /**
     * Return installed notifier associated with a class.
     *
     * @param className Name of class associated with notifier to retrieve.
     * @param keyName Key for specified class.
     * @return Notifier associated with specified class or null if no
     * query notifier exists.
     */
    static final native QueryBase getQueryNotifier(String className, String keyName);

    /**
     * Return installed notifier associated with a class.
     *
     * @param className Name of class associated with notifier to retrieve.
     * @return Notifier associated with specified class or null if no
     * record notifier exists.
     */
    static final native RecordBase getRecordNotifier(String className);
}
