package com.lanbeto.store;

import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;

/**
 * The abstract base class for record notifiers.
 *
 * @param <T> Class associated with record.
 */
@Managed
public abstract class Record<T> extends RecordBase
{
    /**
     * Construct a record notifier.
     *
     * @param classToWatch Notifications will be sent for instances of this
     * class.
     * @throws ManagedClassError If class is not @Managed.
     */
    protected Record(Class<T> classToWatch) throws ManagedClassError
    {
        // Audit comes first, so a class that is not @Managed throws before any field is set or
        // anything is installed.
        audit(classToWatch);
        // This must be set before install(), which reads m_className.
        this.m_className = classToWatch.getName();
        install();
        // The notifier is registered for shutdown deletion only after install() returns.
        NotifierHash.addToHash(this);
    }

    /**
     * This class cannot be instantiated without super class providing the
     * name of the class for which the notifier is interested in receiving
     * instances.
     */
    private Record()
    {
        super();
    }

    private static void audit(Class<?> classToWatch)
    {
        if (!ManagedObject.isManagedClass(classToWatch))
        {
            throw new ManagedClassError(classToWatch.getName() +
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
    public static Record<?> getNotifier(Class<?> classToMatch)
    {
        audit(classToMatch);
        // The runtime returns RecordBase, and it is narrowed here to Record.
        return (Record<?>)StoreUtil.getRecordNotifier(classToMatch.getName());
    }

    /**
     * The notification callback method for created.
     *
     * @param objectToMatch Instance of class for which the record notifier
     * was registered.
     */
    public void created(T objectToMatch)
    {
    }

    /**
     * The notification callback method for modified.
     *
     * @param objectToMatch Instance of class for which the record notifier
     * was registered.
     */
    public void modified(T objectToMatch)
    {
    }

    /**
     * The notification callback method for deleted.
     *
     * @param objectToMatch Instance of class for which the record notifier
     * was registered.
     */
    public void deleted(T objectToMatch)
    {
    }

    /**
     * Internal function called by the database run-time for notification. This
     * function is not intended to be called directly from user code.
     *
     * @param objectToMatch Instance of class for which the record notifier
     * was registered.
     * @param baseNotifierModification State change notification type.
     */
    private void modifiedInternal(T objectToMatch,
                                  int baseNotifierModification)
    {
        // The codes are 1 for created, 2 for deleted and 3 for modified. The default callbacks do
        // nothing, so subclasses override only the events they need.
        if (baseNotifierModification == BaseNotifier_Modified)
        {
            this.modified(objectToMatch);
        }
        else if (baseNotifierModification == BaseNotifier_Created)
        {
            this.created(objectToMatch);
        }
        else
        {
            // With assertions disabled, any unrecognised code is delivered as deleted.
            assert baseNotifierModification == BaseNotifier_Deleted : baseNotifierModification + " != BaseNotifier.Deleted";
            this.deleted(objectToMatch);
        }
    }

    // Notification reasons
    private static final int BaseNotifier_Created = 1;
    /**
     * These must match the codes the runtime passes to modifiedInternal.
     */
    private static final int BaseNotifier_Deleted = 2;
    private static final int BaseNotifier_Modified = 3;

    // Installed notifiers are tracked so they can be deleted at shutdown.
    static
    {
        // Delete registered notifiers when the virtual machine shuts down.
        Runtime.getRuntime().addShutdownHook(new java.lang.Thread()
        {
            public void run()
            {
                // The hook thread has no transaction, so the deletes run inside a new one.
                new Transaction("ObjectModified notifier shutdown")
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
        static synchronized void addToHash(Record<?> notifier)
        {
            m_installedNotifiers.add(notifier);
        }

        static synchronized void clearNotifiers()
        {
            // Delete all installed notifiers that still exist.
            for (Record<?> notifier : m_installedNotifiers)
            {
                // This skips notifiers that were already deleted elsewhere.
                if (!ManagedObject.isEmpty(notifier))
                {
                    ManagedObject.delete(notifier);
                }
            }

        }

        /**
         * Entries are only added, never removed, so every notifier constructed is deleted at
         * shutdown if it still exists.
         */
        static final java.util.HashSet<Record<?>> m_installedNotifiers =
            new java.util.HashSet<Record<?>>();
    }
}
