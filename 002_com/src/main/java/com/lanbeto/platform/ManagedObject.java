package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Managed;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <b>ManagedObject</b> is the root class of Java classes that contain transactionaal data.
 * ManagedObject used to provide base transactional semantics for Managed Objects.
 * All Managed Objects implicitly inherit from the ManagedObject class,
 * although users must not explicitly declare a type or inherit from class ManagedObject.</br>
 * ManagedObject also acts as a container class used to provide Java language
 *  accessable implementations of common services as static methods.
 *
 * @see Managed
 */
@SuppressWarnings("unused")
@Managed
public class ManagedObject {

/**
 * Returns an iterator over an extent of objects.
 * All current contents of an extent are fetched into a transaction's
 * write set (no lock) and are then returned to the caller for examination.
 * Note that transactions cannot modify the type of an object
 * that is being iterated over; doing so will cause a transaction failure.
 *
 * @param klass      The class for which an extent is to be queried.
 * @return           Iterator&lt;T&gt; an Iterator&lt;T&gt; for the requested class.
 * @throws ManagedClassError if <i>clazz</i> does not inherit from Managed.
 * @see              Iterator
 */
public static <T> Iterable<T> extent(Class<T> klass) throws ManagedClassError
{
    // Defaults to NOLOCK, so objects returned by next() take no lock.
    return extent(klass, LockMode.NOLOCK);
}

/**
 * Returns an iterator over an extent of objects.
 * All current contents of an extent are then returned to the caller
 * for examination.
 * Note that transactions cannot modify the type of an object
 * that is being iterated over; doing so will cause a transaction failure.
 *
 * @param klass        The class for which an extent is to be queried.
 * @param objectLock   Iterator&lt;T&gt; objects returned from next() are read
 *                     locked (LockMode.READLOCK), write locked (LockMode.WRITELOCK),
 *                     or not locked (LockMode.NOLOCK).  Objects remain locked until either
 *                     the enclosing transaction commits, is rolled back or another lock
 *                     is obtained by the enclosing transaction.
 * @return             Iterator&lt;T&gt; an Iterator&lt;T&gt; for the requested class.
 * @throws ManagedClassError if <i>clazz</i> does not inherit from Managed.
 * @see                Iterator
 */
public static <T> Iterable<T> extent(Class<T> klass, LockMode objectLock) throws ManagedClassError
{
    // The not-Managed check runs first, so a non-managed class gets that error rather than the
    // root-class one. ManagedObject itself is rejected explicitly even if it passes the marker
    // check.
    checkManagedClass(klass, "extent");
    if (klass.equals(ManagedObject.class))
    {
        throw new ManagedClassError("extent class cannot be " +
            ManagedObject.class.getName() + ".");
    }

    // Extent only records the type name and lock mode. The native cursor is opened per iterator()
    // call, so each iteration starts over.
    return new Extent<T>(klass.getName(), objectLock);
}

/**
 * Returns an iterator over a global extent of objects.
 * If the specified QuesryScope is set to QueryScope.Scope.LOCAL,
 * this function behaves identically to the two argument version of extent(Class).
 *
 * @param klass        The class for which an extent is to be queried.
 * @param queryScope   The QueryScope that defines scope of the query.
 * @param objectLock   Iterator&lt;T&gt; objects returned from next() are read
 *                     locked (LockMode.READLOCK), write locked (LockMode.WRITELOCK),
 *                     or not locked (LockMode.NOLOCK).  Objects remain locked until either
 *                     the enclosing transaction commits, is rolled back or another lock
 *                     is obtained by the enclosing transaction.
 * @return             Iterator&lt;T&gt; an Iterator&lt;T&gt; for the requested class.
 * @throws ManagedClassError if <i>clazz</i> does not inherit from Managed.
 * @see                Iterator
 */
public static <T> Iterable<T> extent(Class<T> klass, QueryScope queryScope,
    LockMode objectLock) throws ManagedClassError, IllegalArgumentException, ResourceUnavailableException
{
    checkManagedClass(klass, "extent");
    if (klass.equals(ManagedObject.class))
    {
        throw new ManagedClassError("extent class cannot be " +
            ManagedObject.class.getName() + ".");
    }

    // If global queue is being used, have the PartitionManager load the extent from
    // all engines included in the queue.
    if (queryScope.getScope() != QueryScope.Scope.LOCAL)
    {
        // Initialize data member to PartitionManager's instance
        initializeDistributedQuery();

        // The audit runs only for non-local scopes, after the PartitionManager initialization
        // attempt.
        queryScope.audit();
        // If PartitionManager could not be initialized, m_distributedQuery stays null. The query
        // then quietly falls back to the local extent, although the scope has still been audited.
        if (m_distributedQuery != null)
        {
            // The remote load is addressed by domain and type id, not by class name. Its lock mode
            // is translated through KeyQuery.mapObjectLock.
            TypeDescriptor td = TypeDescriptor.getDescriptor(klass);
            m_distributedQuery.loadObjectExtent(queryScope, td.m_domainId, td.m_typeId,
                KeyQuery.mapObjectLock(objectLock));
        }
    }

    // Now load query results from local engine just like 1 arg version of extent
    return new Extent<T>(klass.getName(), objectLock);
}

/**
 * Returns the hash code for a managed object.
 *
 * @param obj        the object whose hash code is to be computed.
 * @return           the hash code for the object.
 * @throws ManagedClassError if <i>clazz</i> does not inherit from Managed.
 */
public static int hashCode(Object obj) throws ManagedClassError
{

    // The array hashCode does the correct thing based on byte array contents
    return Arrays.hashCode(getObjectReference(obj, "hashCode"));
}

/**
 * Compares two objects for equality.
 *
 * @param   obj1        an object.
 * @param   obj2        the object to compare with <i>obj1</i>.
 * @return  {@code true} if the arguments are both null or both reference the same managed object;
 * otherwise {@code false}.
 */
public static boolean equals(Object obj1, Object obj2)
{
    if (obj1 == obj2)
    {
        return true; // same reference or both null
    }
    if ((obj1 == null) || (obj2 == null))
    {
        return false;
    }
    // Do we have managed Java objects?
    if (isManaged(obj1) && isManaged(obj2))
    {
        // Compare the contents of the object references
        byte[] ref1 = getObjectReference(obj1, "equals");
        byte[] ref2 = getObjectReference(obj2, "equals");
        // Two distinct Java references to the same managed object are equal because their
        // reference bytes match. hashCode hashes the same bytes, so equal objects share a hash.
        return Arrays.equals(ref1, ref2);
    }
    else
    {
        // A managed object never equals an unmanaged one. Two distinct unmanaged objects are
        // unequal here even if their own equals would say true.
        return false; // They're not all managed Java objects
    }
}

/**
 * Returns true if a given Java object is a managed Java object (an object created in an SMDomain).
 *
 * @param operand    A reference to a Java object to be evaluated.
 * @return           true if the Java object is managed.
 */
public static boolean isManaged(Object operand)
{
    // Managed status depends only on implementing ManagedMarker, not on the @Managed annotation.
    return (operand instanceof ManagedMarker);
}

/**
 * Returns true if a given Java class contains managed Java objects (objects created in an SMDomain).
 *
 * @param klass    A reference to a Java class to be evaluated.
 * @return           true if the Java object is managed.
 */
public static boolean isManagedClass(Class<?> klass)
{
    // A null klass throws NullPointerException here.
    return ManagedMarker.class.isAssignableFrom(klass);
}

/**
 * Returns true if instances of <i>klass</i> are partitioned, false otherwise.
 * Partitioning is based on location/affinity.
 *
 * @param klass   A reference to a Java class to be evaluated.
 * @return        true if instances are partitioned
 * @throws ManagedClassError if <i>klass</i> does not inherit from Managed.
 */
public static boolean isPartitioned(Class<?> klass)
{
    checkManagedClass(klass, "isPartitioned");
    return NativeRuntime.isPartitioned(klass.getName());
}

/**
 * Checks that a Java object is a managed object.  If the object is not
 * manged, a ManagedClassError exception is raised.
 *
 * @param operand    A reference to a Java object to be evaluated.
 * @param methodName Method name that initiated the call into checkManagedObject.
 * @throws ManagedClassError if <i>clazz</i> does not inherit from Managed.
 */
static void checkManagedObject(Object operand, String methodName) throws ManagedClassError
{
    if (!isManaged(operand))
    {
        // operand.getClass() means a null operand raises NullPointerException, not
        // ManagedClassError.
        throw new ManagedClassError("Class " + operand.getClass().getName() +
            " is not Managed. Method " + methodName + "() can only be applied to Managed classes.");
    }
}

/**
 * Checks that a Java class is a managed class.  If the class is not
 * manged, a ManagedClassError exception is raised.
 *
 * @param klass    A reference to a Java object to be evaluated.
 * @param methodName Method name that initiated the call into checkManagedClass.
 * @throws ManagedClassError if <i>clazz</i> does not inherit from Managed.
 */
static void checkManagedClass(Class<?> klass, String methodName) throws ManagedClassError
{
    if (!isManagedClass(klass))
    {
        throw new ManagedClassError("Class " + klass.getName() +
            " is not Managed. Method " + methodName + "() can only be applied to Managed classes.");
    }
}

/*
 * Method which can only be used by code inside the runtime jar.
 */
static byte[] getObjectReference(Object operand, String method) throws ManagedClassError
{
    checkManagedObject(operand, method);
    // The reference is null while the object is still being constructed. The check below turns
    // that case into ManagedClassError.
    byte[] objRef = ((ManagedMarker)operand)._getObjectReference();

    // Return value may be null if a managed objects object reference is not initialized.
    if (objRef == null)
    {
        throw new ManagedClassError("Method " + method + "() called before the Managed object was fully contstructed.");
    }
    return objRef;
}

/*
 * Returns the raw object reference of a managed object without any checks.
 */
public static byte[] getObjectReference(Object operand)
{
    // No checks are done. A non-managed operand throws ClassCastException, null throws
    // NullPointerException, and a null reference is returned as is.
    return ((ManagedMarker)operand)._getObjectReference();
}

/**
 * Deletes a Java object residing in an SMDomain. The deletion will succeed even if the
 * object is currently in use by another transaction.
 *
 * <p><i>Caution: delete() usage and concurrency management require caution </i></p>
 *
 * <p>The delete() methods should be used with caution by multi-threaded programs
 * running in a single engine. The same delete() methods may be used in programs
 * running within a partition/partitionDomain. This section describes potential
 * transaction problems that may occur due to improper use of the delete API.</p>
 *
 * <p>SMOs deleted via the delete() APIs are tentatively tagged with an internal deleted status.
 * Once tagged as deleted no new transactions can access instances of the deleted object.
 * If a transaction has a shared reference to a deleted instance, the object remains valid
 * until the transaction either refreshes shared access in the transaction or exits.</p>
 *
 * <p>Conflicts arise when multiple transactions running in different threads, within the same engine,
 * attempt to read, write or delete instances of the SMO to be deleted. If the deletion request succeeds
 * before a conflicting transaction is granted access, the transaction may produce an internal error and
 * be aborted. Conflicting transactions that request access after the object has been deleted are also
 * aborted. Whether or not a transaction conflicts with a delete depends on whether or not the transaction
 * gained access to the object prior to it being deleted and does not depend on whether or not the
 * transaction attempted to access the object prior to the object being deleted.</p>
 *
 * <p>A transaction gains access to an instance via several mechanisms:</p>
 *   <ul>
 *     <li>Loading the object from an object extent (ManagedObject.extent())</li>
 *     <li>Fetching a reference to the object by some other means (object navigation)</li>
 *     <li>Explicitly attaching to the object using a well known object reference string (ManagedObject.referenceToObject())</li>
 *     <li>Implicitly attaching an object when converting it from a persistent object reference string within Metadata Definition (MDD)</li>
 *   </ul>
 *
 * <p>A transaction has access to an object after any of the above (or similar) means succeed.
 * It does not matter whether or not the transaction actually accesses the object.
 * If the object is subsequently deleted, the transaction enters an invalid state and can no longer
 * be pinned to any particular partition. The transaction is now forced to execute within the
 * current engine. Additionally, if the transaction attempts to execute operational communication
 * then it will be aborted the next time it attempts to do so. This is because the current
 * operational infrastructure does not support transactions that are not pinned to a specific partition.</p>
 *
 * <p><i>Conflict Summary</i></p>
 *
 *    <ul>
 *      <li>Deleting SMOs should not be done that frequently and should usually have a clear rational for doing so.</li>
 *      <li>Concurrency issues can occur when transactions access SMO instances at the same time another transaction deletes instances of the SMO.</li>
 *      <li>A transaction has access to an object if it attached the object during an extent iteration, a reference or other navigation, or attaching with an object reference string.</li>
 *      <li>It does not matter whether or not the transaction actually accesses an object once it is attached.</li>
 *      <li>Transactions that request access to a deleted object will be aborted.</li>
 *      <li>A transaction that needs to iterate over an object extent should complete the extent iteration before deleting objects.</li>
 *      <li>Some forms of internal delete locking not provided by the delete APIs may be needed within the application logic.</li>
 *   </ul>
 *
 * @param operand    A reference to a Java object to be deleted. The deletion will succeed if the
 *                   passed in Java object has not already been deleted.
 */
public static void delete(Object operand) throws ManagedClassError
{
    // Going through the checked getObjectReference means a non-managed or half-constructed object
    // fails before the native delete runs.
    NativeRuntime.deleteSMObject(getObjectReference(operand, "delete"));
}

/**
 * Converts a managed java object into a reference string. The object must exist on the
 * local engine.
 *
 * @param operand    A reference to a managed Java object to be converted.
 * @return           A string containing the object reference
 */
public static String objectToReference(Object operand)
{
    // Only null gets the empty string. A non-null, non-managed operand still throws
    // ManagedClassError.
    String refStr = "";
    if (operand != null)
    {
        // We allow null Java objects to have an empty reference
        refStr = NativeRuntime.objectToReference(getObjectReference(operand, "objectToReference"));
    }
    return refStr;
}


/**
 * Converts a string containing a reference to a managed java object
 * into a reference to the Java object.
 *
 * @param refStr     A string containing the object reference to be converted.
 * @return           A reference to a Java Object
 */
public static Object referenceToObject(String refStr)
{
    return NativeRuntime.referenceToObject(refStr);
}

/**
 * Returns the number of objects in an extent.
 *
 * @param klass       The class for which the cardinality of the extent is returned.
 * @return            The number of objects in the extent.
 * @throws ManagedClassError if <i>clazz</i> does not inherit from Managed.
 */
public static int cardinality(Class<?> klass) throws ManagedClassError
{
    checkManagedClass(klass, "cardinality");
    return NativeRuntime.cardinality(klass.getName());
}

/**
 * Returns the number of objects in an extent.
 *
 * @param klass       The class for which the cardinality of the extent is returned.
 * @return            The number of objects in the extent.
 * @throws ManagedClassError if <i>klass</i> does not inherit from Managed.
 */
public static int cardinality(Class<?> klass, QueryScope queryScope) throws ManagedClassError,
    IllegalArgumentException, ResourceUnavailableException
{
    checkManagedClass(klass, "cardinality");

    // If global queue is being used, have the PartitionManager load the extent from
    // all engines included in the queue.
    if (queryScope.getScope() != QueryScope.Scope.LOCAL)
    {
        // Initialize data member to PartitionManager's instance
        initializeDistributedQuery();

        queryScope.audit();
        if (m_distributedQuery != null)
        {
            TypeDescriptor td = TypeDescriptor.getDescriptor(klass);
            // Remote objects are always loaded with NOLOCK here, whatever the caller's intent. The
            // local count below is taken afterwards.
            m_distributedQuery.loadObjectExtent(queryScope, td.m_domainId, td.m_typeId,
                KeyQuery.mapObjectLock(LockMode.NOLOCK));
        }
    }
    // Now derive cardinality from local engine just like 1 arg version of cardinality
    return NativeRuntime.cardinality(klass.getName());
}

/**
 * Returns true if a given Managed Object is empty.
 *
 * <p>An object is considered empty if any of the following are true:</p>
 *
 * <ul>
 *    <li> The object reference is 0</li>
 *    <li> The object reference is a placeholder created by bulk loading</li>
 *    <li> The object has been deleted</li>
 * </ul>
 *
 * @param operand    A reference to a Java object to be evaluated.
 * @return           true if the ManagedObject is empty.
 */
public static boolean isEmpty(Object operand) throws ManagedClassError
{
    if (operand == null)
    {
        // Null counts as empty without any managed check. A non-null, non-managed operand throws.
        return true;
    }
    return NativeRuntime.isEmpty(getObjectReference(operand, "isEmpty"));
}

public static void setDistributedQuery(DistributedQuery distributedQuery)
{
    // Once this is non-null, initializeDistributedQuery skips the reflective PartitionManager
    // initialization.
    m_distributedQuery = distributedQuery;
}

static DistributedQuery getDistributedQuery()
{
    return m_distributedQuery;
}

/**
 * This method never assigns m_distributedQuery itself. The field stays null unless
 * setDistributedQuery is called. Synchronization makes the null check and the initialize call run
 * one caller at a time.
 */
static synchronized void initializeDistributedQuery()
{
    if (m_distributedQuery == null)
    {
        // Initialize data member to PartitionManager's instance
        String pmClass = "com.lanbeto.platform.highavailability.PartitionManager";
        try
        {
            // The class is loaded by name, so it need not be on the class path. If it is absent,
            // the exception is swallowed below.
            Class<?> cls = Class.forName(pmClass);
            Method im = cls.getMethod("initialize");
            im.setAccessible(true);
            // The null target works only because initialize is invoked as a static method. Any
            // failure here is swallowed.
            im.invoke(null);
        }
        catch (Exception e)
        {
            // PartitionManager has not been loaded and/or initialized
            // in this engine which is ok because this method is invoked
            // by opertions that are ok to be invoked without high availability initialized.
        }
    }
}

/* common query manager for distributed queries */
static DistributedQuery m_distributedQuery = null;

/* called by TransactionTriggers
 * If a function with this signature is added to
 * ManagedObject, no need to add reflection calls in native code.
 */
static void enableTriggers(TransactionTriggers obj)
{
    // This uses the unchecked getObjectReference, so obj reaches native code without the marker or
    // null-reference checks.
    NativeRuntime.enableTriggers(getObjectReference(obj));
}

/*
 * Explicitly setting a classloader is necessary so that TransactionTrigger scans can
 * load Java resources in a Java EE environment where the J2EE  classloader has been
 * overridded in the engine.
 */
private static void setContextClassLoader()
{
    // getClassLoader returns null for the bootstrap loader. The assert guards against installing a
    // null context loader.
    assert ManagedObject.class.getClassLoader() != null;
    Thread.currentThread().setContextClassLoader(ManagedObject.class.getClassLoader());
}

/* Iterator for all managed object instances */
static class Extent<T> implements Iterable<T>
{
    Extent(String typeName, LockMode objectLockMode)
    {
        m_typeName = typeName;
        m_objectLockMode = objectLockMode;
    }

    public Iterator<T> iterator()
    {
        return new ExtentIterator<T>(m_typeName, m_objectLockMode);
    }

    private String m_typeName;
    private LockMode m_objectLockMode;
}

/**
 * Keeps a one-object lookahead in m_next, so hasNext can be called repeatedly without advancing
 * the native cursor.
 */
private static class ExtentIterator<T> implements Iterator<T>
{
    ExtentIterator(String typeName, LockMode objectLock)
    {
        m_objectLockMode = objectLock;
        // The enum ordinal is passed to native code, so reordering LockMode constants changes what
        // the native side receives.
        m_cHandle = _new(typeName, objectLock.ordinal());
        m_next = null;
    }

    public boolean hasNext()
    {
        // fetch next managed object if we don't have one cached
        if (m_next == null)
        {
            getNext();
        }
        return m_next != null;
    }

    public T next()
    {
        // next() also works without a prior hasNext().
        if (m_next == null)
        {
            getNext();
        }

        if (m_next == null)
        {
            throw new NoSuchElementException();
        }

        T t = m_next;
        // The cache is cleared before locking so the following call fetches a new object.
        m_next = null;

        // Handle locking
        if (m_objectLockMode == LockMode.READLOCK)
        {
            // Locks are taken only when an object is handed out. An object fetched by hasNext but
            // never returned is not locked here.
            Transaction.readLockObject(t);
        }
        else if (m_objectLockMode == LockMode.WRITELOCK)
        {
            Transaction.writeLockObject(t);
        }
        else
        {
            // Any other mode is caught only when assertions are enabled.
            assert m_objectLockMode == LockMode.NOLOCK;
        }

        return t;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    // Handle the case where the Iterator is dropped without the extent being fully processed
    protected void finalize()
    {
        // This only matters if the iterator is dropped early. A drained iterator has already freed
        // its handle in getNext.
        dispose();
    }

    private void dispose()
    {
        if (m_cHandle != 0)
        {
            _delete(m_cHandle);
        }
        // Zeroing the handle makes dispose idempotent, so finalize after exhaustion does not free
        // it twice.
        m_cHandle = 0;
    }

    private void getNext()
    {
        // Fetching with a cached object would overwrite and lose it.
        assert m_next == null;
        // After dispose the handle is 0, so later calls leave m_next null and hasNext stays false.
        if (m_cHandle != 0)
        {
            m_next = _next(m_cHandle);
            // Empty objects (deleted, placeholders, zero references per isEmpty) are skipped, so
            // callers never see them. A run of empty entries is consumed in one call.
            while ((m_next != null) && (ManagedObject.isEmpty(m_next)))
            {
                m_next = _next(m_cHandle);
            }

            // If we're at the end of the queue free up the c++ side
            if (m_next == null)
            {
                dispose();
            }
        }
    }

    native long _new(String typeName, int objectLockMode);
    native T _next(long cHandle);
    native void _delete(long cHandle);

    private LockMode m_objectLockMode;
    private long m_cHandle;
    private T m_next;
}

}
