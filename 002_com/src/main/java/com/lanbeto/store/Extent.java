package com.lanbeto.store;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

/**
 * The abstract base class for extent notifiers.
 *
 * @param <T> Class associated with extent.
 */
@Managed
public abstract class Extent<T> extends ExtentBase
{
    /**
     * Construct an extent notifier.
     *
     * @param classToMatch Notifications will be sent for instances of this
     * class.
     * @throws ManagedClassError If class is not @Managed.
     */
    protected Extent(Class<T> classToMatch) throws ManagedClassError
    {
        // Audit comes before any field is set, so a class that is not @Managed throws before
        // anything is installed.
        audit(classToMatch);
        // This must be assigned before install(), which reads m_className.
        this.m_className = classToMatch.getName();
        install();
        // The notifier is tracked only after install() returns, so the shutdown hook deletes only
        // notifiers that were installed.
        NotifierHash.addToHash(this);
    }

    /**
     * This class cannot be instantiated without super class providing the
     * name of the class for which the extent is interested in receiving
     * instances.
     */
    private Extent()
    {
        super();
    }

    private static void audit(Class<?> classToMatch)
    {
        if (!ManagedObject.isManagedClass(classToMatch))
        {
            throw new ManagedClassError(classToMatch.getName() +
                                        " is not @Managed");
        }
    }

    /**
     * Get a notifier associated with this managed class. There may be only one
     * notifier associated with a class.
     *
     * @param classToMatch Class associated with notifier to search for.
     * @return Found notifier or null if no notifier exists.
     */
    public static Extent<?> getNotifier(Class<?> classToMatch)
    {
        audit(classToMatch);
        // The runtime returns the base type, and it is narrowed here to Extent.
        return (Extent<?>)StoreUtil.getExtentNotifier(classToMatch.getName());
    }

    /**
     * The notification callback method.
     *
     * @param objectToMatch Class for which the extent notifier
     * was registered.
     * @param lockMode Lock mode used to locate the object.
     */
    public abstract void extent(Class<? extends T> objectToMatch, LockMode lockMode);

    /**
     * Internal function called by the database run-time for notification. This
     * function is not intended to be called directly from user code.
     *
     * @param objectToMatch Class for which the extent notifier
     * was registered.
     * @param lockMode Lock mode used to locate the object.
     */
    private void extentInternal(Class<? extends T> objectToMatch, int lockMode)
    {
        // The runtime code is used as an ordinal, so it must be in 0 to values().length - 1 and
        // follow LockMode's declaration order. Anything else throws
        // ArrayIndexOutOfBoundsException.
        extent(objectToMatch, LockMode.values()[lockMode]);
    }

    // Installed notifiers are tracked so they can be deleted at shutdown.
    static
    {
        // Delete registered notifiers when the virtual machine shuts down.
        Runtime.getRuntime().addShutdownHook(new java.lang.Thread()
        {
            public void run()
            {
                // Shutdown hooks run on their own thread with no transaction, so the deletes are
                // wrapped in one.
                new Transaction("Extent notifier shutdown")
                {
                    protected void run()
                    {
                        NotifierHash.clearNotifiers();
                    }
                }.execute();
            }
        });
    }

    private static class NotifierHash
    {
        static synchronized void addToHash(Extent<?> notifier)
        {
            m_installedNotifiers.add(notifier);
        }

        static synchronized void clearNotifiers()
        {
            // Delete all installed notifiers that still exist.
            for (Extent<?> notifier : m_installedNotifiers)
            {
                // This skips notifiers that were already deleted elsewhere.
                if (!ManagedObject.isEmpty(notifier))
                {
                    ManagedObject.delete(notifier);
                }
            }

        }

        /**
         * Entries are only ever added, never removed, so every notifier constructed stays
         * reachable until shutdown.
         */
        static final java.util.HashSet<Extent<?>> m_installedNotifiers =
            new java.util.HashSet<Extent<?>>();
    }
}
