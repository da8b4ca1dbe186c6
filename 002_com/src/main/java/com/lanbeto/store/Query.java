package com.lanbeto.store;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.KeyUnknownKeyNameError;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.lang.annotation.Annotation;
import java.util.ArrayList;

/**
 * The abstract base class for all query notifiers. A subclass is
 * defined for each notifier a user desires.
 *
 * @param <T> Class associated with query.
 */
@Managed
public abstract class Query<T> extends QueryBase
{
    /**
     * Construct a query notifier.
     *
     * @param classToMatch Notifications will be sent for instances of this
     * class.
     * @param keyName Key to be used to query class for objects.
     * @throws ManagedClassError If class is not @Managed.
     * @throws KeyUnknownKeyNameError If specified key does not exist on
     * specified class.
     */
    protected Query(Class<T> classToMatch, String keyName)
        throws ManagedClassError, KeyUnknownKeyNameError
    {
        // This throws for a class that is not @Managed or an unknown key before any field is set
        // or anything is installed.
        audit(classToMatch, keyName);
        this.m_className = classToMatch.getName();
        // Both names must be set before install(), which reads them.
        this.m_keyName = keyName;
        install();
        // The notifier is registered for shutdown deletion only after install() returns.
        NotifierHash.addToHash(this);
    }

    /**
     * This class cannot be instantiated without super class providing the
     * name of the class for which the query is interested in receiving
     * instances. super class also provide the name of the key to be used.
     */
    private Query()
    {
        super();
    }

    /**
     * Get a notifier associated with this managed class and key.
     *
     * @param classToMatch Class associated with notifier to search for.
     * @param keyName Notifier instances created with a key matching this
     * name will be found.
     * @return Found notifier or null if no notifier exists.
     */
    public static Query<?> getNotifier(Class<?> classToMatch, String keyName)
    {
        // A key that is not declared throws KeyUnknownKeyNameError here rather than returning
        // null.
        audit(classToMatch, keyName);
        return (Query<?>)StoreUtil.getQueryNotifier(classToMatch.getName(), keyName);
    }

    /**
     * Get the name of the key associated with this query notifier.
     *
     * @return Name of key.
     */
    public final String getKeyName()
    {
        return this.m_keyName;
    }

    /**
     * The notification callback method.
     *
     * @param objectToMatch Class of object to match.
     * @param lockMode Lock mode used to locate the object.
     * @param keyData Key data used to perform the search.
     */
    public abstract void query(Class<? extends T> objectToMatch,
                               LockMode lockMode,
                               ArrayList<KeyField> keyData);

    /**
     * The notification callback method for minimum queries.
     *
     * @param objectToMatch Class of object to match.
     * @param lockMode Lock mode used to locate the object.
     * @param keyData Key data used to perform the search.
     */
    public abstract void queryMinimum(Class<? extends T> objectToMatch,
                                      LockMode lockMode,
                                      ArrayList<KeyField> keyData);

    /**
     * The notification callback method for maximum queries.
     *
     * @param objectToMatch Class of object to match.
     * @param lockMode Lock mode used to locate the object.
     * @param keyData Key data used to perform the search.
     */
    public abstract void queryMaximum(Class<? extends T> objectToMatch,
                                      LockMode lockMode,
                                      ArrayList<KeyField> keyData);

    /**
     * Internal function called by the database run-time for notification. This
     * function is not intended to be called directly from user code.
     *
     * @param objectToMatch Class of object to match.
     * @param objSrvLockMode Lock mode used to locate the object.
     * @param keyStream Key field values.
     */
    void querySimpleInternal(Class<? extends T> objectToMatch, int objSrvLockMode,
                             com.lanbeto.platform.ManagedObjectInputStream keyStream)
        throws java.io.IOException,
               java.lang.ClassNotFoundException
    {
        // For simple queries the field layout comes from the stream itself, not from a separate
        // descriptor.
        com.lanbeto.platform.ManagedObjectStreamClass keyDesc = keyStream.getStreamClass();
        LockMode lockMode = mapLockMode(objSrvLockMode);
        // Every field is reported with EQ.
        ArrayList<KeyField> queryData = buildQueryData(keyDesc, keyStream);
        query(objectToMatch, lockMode, queryData);
    }

    /**
     * Internal function called by the database run-time for notification. This
     * function is not intended to be called directly from user code.
     *
     * @param objectToMatch Class of object to match.
     * @param objSrvLockMode Lock mode used to locate the object.
     * @param rangeQueryType Range, minimum or maximum query.
     * @param keyStream1 Start key field values of the range.
     * @param keyRop1 Start range key operator
     * @param keyStream2 End key field values of the range.
     * @param keyRop2 End range key operator
     * @param keyFilters Array of key filters (or null)
     */
    void queryOrderedInternal(Class<? extends T> objectToMatch,
                              int  objSrvLockMode,
                              int  rangeQueryType,
                              com.lanbeto.platform.ManagedObjectStreamClass keyDesc1,
                              com.lanbeto.platform.ManagedObjectInputStream keyStream1,
                              int keyRop1,
                              com.lanbeto.platform.ManagedObjectStreamClass keyDesc2,
                              com.lanbeto.platform.ManagedObjectInputStream keyStream2,
                              int keyRop2,
                              com.lanbeto.platform.ManagedObjectStreamClass portKeyDesc,
                              KeyFilter []keyFilters)
        throws java.io.IOException,
               java.lang.ClassNotFoundException
    {
        LockMode lockMode = mapLockMode(objSrvLockMode);
        // The list holds start-key fields, then end-key fields, then filter fields, in that order.
        // A null stream or a null filter array adds nothing.
        ArrayList<KeyField> queryData = buildQueryData(keyDesc1, keyStream1, keyRop1,
                                                       keyDesc2, keyStream2, keyRop2,
                                                       portKeyDesc, keyFilters);
        // The type codes are 1, 2 and 3. With assertions disabled, any other value is dispatched
        // as a maximum query.
        if ( rangeQueryType == RangeQueryType_RangeQuery ) {
            query(objectToMatch, lockMode, queryData);
        } else if ( rangeQueryType == RangeQueryType_MinimumQuery ) {
            queryMinimum(objectToMatch, lockMode, queryData);
        } else {
            assert rangeQueryType == RangeQueryType_MaximumQuery :
                rangeQueryType + " != " + RangeQueryType_MaximumQuery;
            queryMaximum(objectToMatch, lockMode, queryData);
        }
    }

    /**
     * Auditing function.
     *
     * @param classToMatch Field class type.
     * @param keyName Name of key
     */
    private static void audit(Class<?> classToMatch, String keyName)
    {
        if (!ManagedObject.isManagedClass(classToMatch))
        {
            throw new ManagedClassError(classToMatch.getName() +
                                        " is not @Managed");
        }

        // Walk the annotations looking for a key with the name
        // Only annotations declared directly on classToMatch are searched. A key declared on a
        // superclass is not found.
        for (Annotation annotation : classToMatch.getDeclaredAnnotations())
        {
            Class<? extends Annotation> annotationType =
                annotation.annotationType();
            if (annotationType == Key.class)
            {
                // A null keyName never matches, so it ends in KeyUnknownKeyNameError.
                if (((Key)annotation).name().equals(keyName))
                {
                    return;
                }
            }
            else if (annotationType == KeyList.class)
            {
                // KeyList holds several @Key entries, and each one's name is checked.
                KeyList keyList = (KeyList)annotation;
                for (Key key : keyList.keys())
                {
                    if (key.name().equals(keyName))
                    {
                        return;
                    }
                }
            }
        }

        // This is reached when no declared key matched, including when the class has no key
        // annotations at all.
        throw new KeyUnknownKeyNameError("Key " + keyName + " is not defined " +
                                         "on Managed class " + classToMatch.getName());
    }

    private com.lanbeto.platform.LockMode mapLockMode(int objSrvLockMode)
    {
        // Runtime lock codes are 1 for read, 2 for write and 3 for none. With assertions disabled,
        // an unknown code becomes WRITELOCK.
        switch (objSrvLockMode)
        {
        case KeyOptReadLock:
            return LockMode.READLOCK;

        case KeyOptNoLock:
            return LockMode.NOLOCK;

        default:
            assert objSrvLockMode == KeyOptWriteLock;
            return LockMode.WRITELOCK;
        }
    }

    static com.lanbeto.platform.KeyComparisonOperator mapComparisonOp(int rop)
    {
        // This is a direct mapping of the runtime operator codes. With assertions disabled, an
        // unknown code becomes NEQ.
        switch (rop)
        {
        case ObjSrv_EQ:
            return KeyComparisonOperator.EQ;

        case ObjSrv_GTE:
            return KeyComparisonOperator.GTE;

        case ObjSrv_GT:
            return KeyComparisonOperator.GT;

        case ObjSrv_LTE:
            return KeyComparisonOperator.LTE;

        case ObjSrv_LT:
            return KeyComparisonOperator.LT;

        default:
            assert rop == ObjSrv_NEQ;
            return KeyComparisonOperator.NEQ;
        }
    }

    // Filter operators map to the inverse comparison.
    static com.lanbeto.platform.KeyComparisonOperator mapFilterOp(int rop)
    {
        // Each operator becomes its complement: GTE becomes LT, LT becomes GTE and EQ becomes NEQ.
        // With assertions disabled, an unknown code becomes EQ, the complement of NEQ.
        switch (rop)
        {
        case ObjSrv_EQ:
            return KeyComparisonOperator.NEQ;

        case ObjSrv_GTE:
            return KeyComparisonOperator.LT;

        case ObjSrv_GT:
            return KeyComparisonOperator.LTE;

        case ObjSrv_LTE:
            return KeyComparisonOperator.GT;

        case ObjSrv_LT:
            return KeyComparisonOperator.GTE;

        default:
            assert rop == ObjSrv_NEQ;
            return KeyComparisonOperator.EQ;
        }
    }

    private ArrayList<KeyField> buildQueryData(com.lanbeto.platform.ManagedObjectStreamClass keyDescription,
                                               com.lanbeto.platform.ManagedObjectInputStream keyStream)
        throws java.io.IOException,
               java.lang.ClassNotFoundException
    {
        ArrayList<KeyField> queryData = new ArrayList<KeyField>();
        // The field set is read once per stream. Every value below is looked up in it by name.
        java.io.ObjectInputStream.GetField gf = keyStream.readFields();
        // The list follows the descriptor's field order. A field with no value in the stream gets
        // null.
        for (java.io.ObjectStreamField field : keyDescription.getFields())
        {
            String fieldName = field.getName();
            Object value = gf.get(fieldName, null);
            KeyField keyField = new KeyField(fieldName, value,
                                             KeyComparisonOperator.EQ);
            queryData.add(keyField);
        }

        return queryData;
    }

    private ArrayList<KeyField> buildQueryData(com.lanbeto.platform.ManagedObjectStreamClass keyDescription1,
                                               com.lanbeto.platform.ManagedObjectInputStream keyStream1,
                                               int rop1,
                                               com.lanbeto.platform.ManagedObjectStreamClass keyDescription2,
                                               com.lanbeto.platform.ManagedObjectInputStream keyStream2,
                                               int rop2,
                                               com.lanbeto.platform.ManagedObjectStreamClass keyDescription,
                                               KeyFilter []keyFilters)
        throws java.io.IOException,
               java.lang.ClassNotFoundException
    {
        ArrayList<KeyField> queryData = new ArrayList<KeyField>();
        java.io.ObjectInputStream.GetField gf;
        KeyComparisonOperator rop;

        // A null start stream contributes no fields.
        if (keyStream1 != null)
        {
            // Each stream's fields are read exactly once. Reading again would consume further
            // stream data.
            gf = keyStream1.readFields();
            // All start-key fields share one operator.
            rop = mapComparisonOp(rop1);

            for (java.io.ObjectStreamField field : keyDescription1.getFields())
            {
                String fieldName = field.getName();
                queryData.add
                    (new KeyField(fieldName, gf.get(fieldName, null), rop));
            }
        }

        // A null end stream contributes no fields.
        if (keyStream2 != null)
        {
            gf = keyStream2.readFields();
            rop = mapComparisonOp(rop2);

            for (java.io.ObjectStreamField field : keyDescription2.getFields())
            {
                String fieldName = field.getName();
                queryData.add
                    (new KeyField(fieldName, gf.get(fieldName, null), rop));
            }
        }

        // keyFilters may be null, meaning the query has no filters.
        if (keyFilters != null)
        {
            for (KeyFilter keyFilter : keyFilters)
            {
                // Each filter carries its own stream, so its fields are read separately.
                gf = keyFilter.m_keyData.readFields();
                int keyDepth = keyFilter.m_keyDepth;
                // A filter names its field by position in the keyDescription descriptor, not in
                // the start or end descriptor. With fields [a, b, c], keyDepth 1 names b.
                java.io.ObjectStreamField[] fields = keyDescription.getFields();

                // keyDepth must be in 0 to fields.length - 1. With assertions disabled, an
                // out-of-range depth throws ArrayIndexOutOfBoundsException on the next line.
                assert keyDepth < fields.length;
                java.io.ObjectStreamField field = fields[keyDepth];
                String fieldName = field.getName();

                // m_rop was already inverted by mapFilterOp when the filter was built.
                queryData.add
                    (new KeyField(fieldName,
                                  gf.get(fieldName, null),
                                  keyFilter.m_rop));
            }
        }

        return queryData;
    }

    // Key lock options
    static final int KeyOptReadLock = 1;
    /**
     * These must match the lock codes the runtime passes to the internal query methods.
     */
    static final int KeyOptWriteLock = 2;
    static final int KeyOptNoLock = 3;

    // Range query types
    private static final int RangeQueryType_RangeQuery = 1;
    /**
     * These must match the rangeQueryType codes passed to queryOrderedInternal.
     */
    private static final int RangeQueryType_MinimumQuery = 2;
    private static final int RangeQueryType_MaximumQuery = 3;

    // Query comparison operators
    static final int ObjSrv_EQ = 1;
    /**
     * These must match the operator codes the runtime passes in. Both mapComparisonOp and
     * mapFilterOp depend on them.
     */
    static final int ObjSrv_NEQ = 2;
    static final int ObjSrv_GTE = 3;
    static final int ObjSrv_GT = 4;
    static final int ObjSrv_LTE = 5;
    static final int ObjSrv_LT = 6;

    // Installed notifiers are tracked so they can be deleted at shutdown.
    static
    {
        // Delete registered notifiers when the virtual machine shuts down.
        Runtime.getRuntime().addShutdownHook(new java.lang.Thread()
        {
            public void run()
            {
                // The hook thread has no transaction, so the deletes run inside a new one.
                new Transaction("Query notifier shutdown")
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
        static void addToHash(Query<?> notifier)
        {
            synchronized (m_installedNotifiers)
            {
                m_installedNotifiers.add(notifier);
            }
        }

        static void clearNotifiers()
        {
            ArrayList<Query<?>> notifiers;
            synchronized (m_installedNotifiers)
            {
                notifiers = new ArrayList<Query<?>>(m_installedNotifiers);
            }

            // Delete all installed notifiers that still exist.
            for (Query<?> notifier : notifiers)
            {
                // This skips notifiers that were already deleted elsewhere.
                if (!ManagedObject.isEmpty(notifier))
                {
                    ManagedObject.delete(notifier);
                }
            }

        }

        /**
         * Entries are only added, never removed, so the set holds every notifier constructed in
         * this JVM.
         */
        static final java.util.HashSet<Query<?>> m_installedNotifiers =
            new java.util.HashSet<Query<?>>();
    }
}
