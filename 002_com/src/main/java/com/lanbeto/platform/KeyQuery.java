package com.lanbeto.platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * A {@code KeyQuery} executes queries on an ordered or unique key. The query
 * is defined by invoking the {@link KeyQuery#defineQuery} method, and can then
 * be executed as many times as required.
 * <p>
 * There are several execution points that are available to a KeyQuery depending on
 * the type of the key or query itself:
 * <ul>
 * <li>{@link #getResults} - Obtains an {@code Iterable} interface that can be used
 *   to iterate over all the objects that match the key. If the key is an ordered
 *   key, the results are iterated in ascending order. The {@link KeyOrderedBy} parameter
 *   to this method can be specified to iterate the objects in a descending order.
 * <li>{@link #getSingleResult} - Obtains a single object using a unique key. If
 *   no object is located by the key, a null is returned.
 * <li>{@link #getOrCreateSingleResult} - Similar to getSingleResult, however
 *   if no object is found then a new object is created and returned.
 * <li>{@link #defineQuery} - Defines the key field values and comparison
 *   operators used by the query.
 * <li>{@link #getMinimumResult} - Used to obtain the object with the minimum key
 *   value from within an ordered key.
 * <li>{@link #getMaximumResult} - Used to obtain the object with the maximum key
 *   value from within an ordered key.
 * <li>{@link #cardinality} - Used to determine the number of objects that match a
 *   given key.
 * </ul>
 *
 */
public final class KeyQuery<T>
{
    /**
     * These ints are what the native methods receive, so their values must match there.
     */
    private static final int SWRBTreeAscending = 1;
    private static final int SWRBTreeDescending = 2;

    /* Object Lock definitions */
    static final int KeyOptReadLock = 1;
    static final int KeyOptWriteLock = 2;
    static final int KeyOptNoLock = 3;

    /* Constant for maximum number of retries when using getOrCreateSingleResult. */
    private static final int MaxSelectRetries = 10;

    /* Comparison operators */
    static final int ObjSrv_EQ = 1;
    static final int ObjSrv_NEQ = 2;
    static final int ObjSrv_GTE = 3;
    static final int ObjSrv_GT = 4;
    static final int ObjSrv_LTE = 5;
    static final int ObjSrv_LT = 6;

    /* Range query types */
    private static final int RangeQueryType_Range = 1;
    private static final int RangeQueryType_Minimum = 2;
    private static final int RangeQueryType_Maximum = 3;

    /** Type Codes. */
    private static final int tkInvalid            = 0;
    private static final int tkShort              = 1;
    private static final int tkLong               = 2;
    private static final int tkLongLong           = 3;
    private static final int tkUShort             = 4;
    private static final int tkULong              = 5;
    private static final int tkULongLong          = 6;
    private static final int tkFloat              = 7;
    private static final int tkDouble             = 8;
    private static final int tkBoolean            = 9;
    private static final int tkChar               = 10;
    private static final int tkOctet              = 11;
    private static final int tkObjectReference    = 12;
    private static final int tkStruct             = 13;
    private static final int tkEnum               = 14;
    private static final int tkString             = 15;
    private static final int tkSequence           = 16;
    private static final int tkArray              = 17;
    private static final int tkException          = 18;
    private static final int tkVoid               = 19;
    private static final int tkOffset             = 20;
    private static final int tkSize               = 21;
    private static final int tkWChar              = 22;
    private static final int tkAny                = 23;
    private static final int tkNative             = 24;
    private static final int tkType               = 25;
    private static final int tkUnion              = 26;
    private static final int tkDate               = 27;
    private static final int tkBinary             = 28;

    /**
     * Execute the query and obtain an {@code Iterable} object collection.
     * <p>
     * The objects returned by the {@code Iterable} can be iterated over using
     * an iterator interface. The objects are iterated in ascending order if
     * the key is ordered.
     *
     * @param objectLock The value of objectLock <b>MUST</b> be
     *     one of the following values:
     * <ul>
     * <li>{@link LockMode#READLOCK}
     * <li>{@link LockMode#WRITELOCK}
     * <li>{@link LockMode#NOLOCK}
     * </ul>
     * @return The {@link Iterable} collection of objects.
     * @throws KeyIncompleteError if no query has been defined.
     */
    public Iterable<T> getResults(final LockMode objectLock)
            throws KeyIncompleteError
    {
        validateExecution();
        if (objectLock == null)
        {
            throw new NullPointerException();
        }

        /*
         * If the query is fully defined, iterate over the objects
         * matching the full key.
         */
        if (m_hasKeyCoverage)
        {
            // Full coverage iterates over the exact key in ascending order with no bounds.
            return new KeyResultSet<T>(this, objectLock);
        }
        else
        {
            // validateExecution only admits a query without coverage on an ordered key, because
            // defineQuery demands coverage for unordered keys.
            assert m_descriptor.m_ordered; // KeyIncompleteError thrown
            return getResults(KeyOrderedBy.ASCENDING, objectLock);
        }
    }

    /**
     * Execute the query and obtain an {@code Iterable} object collection.
     * <p>
     * The objects returned by the {@code Iterable} can be iterated over using
     * an iterator interface in the given order.
     *
     * @param orderBy The order in which to iterate over the objects.
     * @param objectLock The value of objectLock <b>MUST</b> be
     *     one of the following values:
     * <ul>
     * <li>{@link LockMode#READLOCK}
     * <li>{@link LockMode#WRITELOCK}
     * <li>{@link LockMode#NOLOCK}
     * </ul>
     * @return The {@link Iterable} collection of objects.
     * @throws KeyIncompleteError if no query has been defined.
     * @throws KeyIllegalKeyTypeError If the key is not ordered.
     */
    public Iterable<T> getResults(final KeyOrderedBy orderBy,
                                    final LockMode objectLock)
        throws KeyIncompleteError
    {
        validateExecution();
        validateOrdered();
        if (objectLock == null)
        {
            throw new NullPointerException();
        }

        return new KeyResultSet<T>(this, orderBy, objectLock);
    }

    /**
     * Execute a query, expecting to return a unique object.
     * <p>
     * If the key being used for the query is not unique, the method will throw
     * {@link KeyIllegalKeyTypeError} exception.
     *
     * @param objectLock The value of objectLock <b>MUST</b> be
     *     one of the following values:
     * <ul>
     * <li>{@link LockMode#READLOCK}
     * <li>{@link LockMode#WRITELOCK}
     * <li>{@link LockMode#NOLOCK}
     * </ul>
     * @return The object. The method will return null if the object was not found.
     * @throws KeyIncompleteError if all fields that make up the key
     *      are not present in the query.
     * @throws KeyIllegalKeyTypeError If the key is not unique.
     * @throws KeyMalformedQueryError if the query is malformed.
     */
    public T getSingleResult(final LockMode objectLock)
        throws KeyIncompleteError,
                KeyIllegalKeyTypeError,
                KeyMalformedQueryError
    {
        validateExecution();
        if (!m_descriptor.m_unique)
        {
            throw new KeyIllegalKeyTypeError("Key is not unique");
        }
        // A unique lookup needs one exact key value, so bounds are refused.
        if (m_descriptor.m_ordered && m_hasRangeOperators)
        {
            throw new KeyMalformedQueryError("Query has range operators");
        }
        // Unordered keys already had coverage enforced in defineQuery. Ordered keys accept partial
        // queries there, so coverage is checked here.
        if (m_descriptor.m_ordered)
        {
            validateKeyCoverage();
        }
        return attachObject(objectLock);
    }

    /**
     * Obtain the object that has the minimum key value. This method can
     * only be invoked on ordered keys.
     * <p>
     * The getMinimumResult method can be invoked before a query is defined.
     *
     * @param objectLock Can be one of
     *     {@link LockMode#READLOCK},
     *     {@link LockMode#WRITELOCK} or {@link LockMode#NOLOCK}.
     * @return The object having the minimum key value.
     * @throws KeyIllegalKeyTypeError If the key is not ordered.
     * @throws KeyMalformedQueryError if the query is malformed.
     */
    public T getMinimumResult(final LockMode objectLock)
        throws KeyMalformedQueryError,
                KeyIllegalKeyTypeError
    {
        validateOrdered();
        // With no defined query, an empty key is compiled, so the minimum is taken over the whole
        // key. It is stored in m_query and reused by later calls.
        if (m_query == null)
        {
            m_query = new CompiledQuery();
            m_query.m_keyInfo1 = new KeyInfo();
        }

        /*
         * Reuse the CompiledQuery of the defined query unless it
         * contains filters.
         */
        CompiledQuery query = m_query;
        // Filters mean the query was compiled with FILTER_LTEGTE. Recompiling with FILTER_NONE
        // folds a trailing GTE or LTE into the search key instead. The recompiled query is not
        // stored.
        if (m_query.m_filters != null)
        {
            query = compileOrderedQuery(CompileFilter.FILTER_NONE);
        }
        validateMinMaxQuery(query);
        // Two bounds are served by an ascending iteration with RangeQueryType_Minimum, taking its
        // first object. The result is null when the range holds nothing.
        if (m_query.m_keyInfo2 != null)
        {
            assert query.m_hasRange;
            // The iterator is read once and disposed at once, as in cardinality.
            KeyIterator<T> ki = new KeyIterator<T>(this,
                                                   KeyOrderedBy.ASCENDING,
                                                   objectLock,
                                                   RangeQueryType_Minimum);
            T result = ki.next();
            ki.dispose();
            return result;
        }
        return attachMinimum(query, objectLock);
    }

    /**
     * Obtain the object that has the maximum key value. This method can
     * only be invoked on ordered keys.
     * <p>
     * The getMaximumResult method can be invoked before a query is defined.
     *
     * @param objectLock Can be one of
     *     {@link LockMode#READLOCK},
     *     {@link LockMode#WRITELOCK} or {@link LockMode#NOLOCK}.
     * @return The object having the maximum key value.
     * @throws KeyIllegalKeyTypeError If the key is not ordered.
     * @throws KeyMalformedQueryError if the query is malformed.
     */
    public T getMaximumResult(final LockMode objectLock)
        throws KeyMalformedQueryError,
                KeyIllegalKeyTypeError
    {
        // Mirrors getMinimumResult.
        validateOrdered();
        if (m_query == null)
        {
            m_query = new CompiledQuery();
            m_query.m_keyInfo1 = new KeyInfo();
        }

        /*
         * Reuse the CompiledQuery of the defined query unless it
         * contains filters.
         */
        CompiledQuery query = m_query;
        if (m_query.m_filters != null)
        {
            query = compileOrderedQuery(CompileFilter.FILTER_NONE);
        }
        validateMinMaxQuery(query);
        // Two bounds are served by a descending iteration with RangeQueryType_Maximum, taking its
        // first object. The result is null when the range holds nothing.
        if (m_query.m_keyInfo2 != null)
        {
            assert query.m_hasRange;
            // The iterator is read once and disposed at once, as in cardinality.
            KeyIterator<T> ki = new KeyIterator<T>(this,
                                                   KeyOrderedBy.DESCENDING,
                                                   objectLock,
                                                   RangeQueryType_Maximum);
            T result = ki.next();
            ki.dispose();
            return result;
        }
        return attachMaximum(query, objectLock);
    }

    /**
     * Obtain a single result or create a new object and
     * add it to the managed store.
     * <p>
     * The new object is created using the key values of the query
     * and the values in additionalFields.
     *
     * @param objectLock See {@link #getSingleResult}.
     * @param additionalFields The KeyFieldValueList containing
     *      only the fields that are not part of the key.
     * @return The found or newly created object.
     * @throws KeyIncompleteError if all fields that make up the key
     *      are not present in the query.
     * @throws KeyIllegalKeyTypeError If the key is not unique.
     * @throws KeyIllegalFieldError If an entry in the additionalFields
     *      list is part of the key.
     * @throws KeyMalformedQueryError if the query is malformed.
     */
    public T getOrCreateSingleResult(final LockMode objectLock,
                                       final KeyFieldValueList additionalFields)
        throws KeyIncompleteError,
                KeyIllegalKeyTypeError,
                KeyIllegalFieldError,
                KeyMalformedQueryError

    {
        validateExecution();
        if (!m_descriptor.m_unique)
        {
            throw new KeyIllegalKeyTypeError("Key is not unique");
        }
        if (m_descriptor.m_ordered && m_hasRangeOperators)
        {
            throw new KeyMalformedQueryError("Query has range operators");
        }
        if (m_descriptor.m_ordered)
        {
            validateKeyCoverage();
        }
        ArrayList<CreateBuffer> createValues = null;
        if (additionalFields != null)
        {
            createValues = new ArrayList<CreateBuffer>();

            /*
             * The additional fields must not be part of the key.
             */
            for (KeyFieldEntry fe : additionalFields.m_entries)
            {
                // A key field here would give the new object a second value for part of its key,
                // so it is refused before any buffer is built.
                if (findField(fe))
                {
                    throw new KeyIllegalFieldError("Field " +
                                                fe.m_name +
                                                " in additionalFields list is part of the key.");
                }
                CreateBuffer cb = new CreateBuffer(fe);
                createValues.add(cb);
            }
        }
        T obj = null;
        boolean retry = true;
        int retryCount = 0;
        // Lookup and creation repeat until one of them yields an object. An ObjectNotUniqueError
        // from creation sends the loop back to attachObject instead of failing at once.
        while (retry)
        {
            obj = attachObject(objectLock);
            if (obj != null)
            {
                retry = false;
            }
            else
            {
                /*
                 * Create the object.
                 */
                try
                {
                    KeyConstructor kc = new KeyConstructor();

                    /*
                     * Add entries for the key.
                     */
                    for (KeyFieldEntry fe : m_entries)
                    {
                        // Only equality entries reach here, because range operators on an ordered
                        // key were refused above. Key entries go in before the additional fields.
                        kc.addKeyValue(fe.m_name, fe.m_value);
                    }
                    /*
                     * Add entries for additional fields.
                     */
                    if (additionalFields != null)
                    {
                        for (KeyFieldEntry fe : additionalFields.m_entries)
                        {
                            kc.addKeyValue(fe.m_name, fe.m_value);
                        }
                    }
                    obj = (T)kc.invokeConstructor(m_descriptor.m_className);
                    if (obj == null)
                    {
                        // createValues holds only the additional fields, and stays null when
                        // additionalFields is null.
                        obj = createObject(createValues);
                    }
                    retry = false;
                }
                catch (ObjectNotUniqueError ex)
                {
                    // With MaxSelectRetries at 10 and a post-increment compare, the check passes
                    // for counts 0 through 10 and throws on the twelfth failed create in a row.
                    if (retryCount++ > MaxSelectRetries)
                    {
                        throw ex;
                    }
                    /*
                     * Keep retrying
                     */
                }
            }
        }
        return obj;
    }

    /**
     * Determines the number of objects that match a given key.
     *
     * @return The number of objects matching the key. 0 indicates that the
     *    key does not exist.
     * @throws KeyIncompleteError if no query has been defined.
     */
    public int cardinality()
        throws KeyIncompleteError
    {
        validateExecution();
        // Opened only to read its size, ascending and without locks. It is never drained, so it is
        // disposed explicitly right after.
        final KeyIterator<T> ki = new KeyIterator<T>(this,
                                                  KeyOrderedBy.ASCENDING,
                                                  LockMode.NOLOCK,
                                                  RangeQueryType_Range);
        int cardinality = ki.size();
        ki.dispose();
        return cardinality;
    }

    /**
     * Define the query using a list of key field values.
     * <p>
     * For unordered keys, all fields of the key must be given. For ordered
     * keys, a partial key may be given, as long as the first field of the
     * key is the first entry.
     *
     * @param keyFields List of {@link KeyFieldEntry} objects used to build the
     *      partial key.
     * @throws KeyIllegalFieldError If any field is not part of the key.
     * @throws KeyIncompleteError if all fields that make up the key
     *      are not present in the query.
     * @throws KeyMalformedQueryError if the query is malformed.
     */
    public void defineQuery(final KeyFieldValueList keyFields)
        throws KeyIncompleteError,
                KeyIllegalFieldError,
                KeyMalformedQueryError
    {
        processFields(keyFields.getEntries());
        // Unordered keys accept only a complete equality key. Ordered keys may be partial, as long
        // as the first entry is valid.
        if (!m_descriptor.m_ordered)
        {
            validateKeyCoverage();
        }
        else if (!m_hasKeyCoverage)
        {
            /*
             * Just check the order of the fields.
             */
            validateOrderedKey();
        }
        m_query = compileQuery();
    }

    /**
     * Define the query using a {@link KeyFieldValueRangeList}.
     * <p>
     * This method can only be used with ordered keys.
     *
     * @param keyFields List of {@link KeyFieldEntry} objects used to build the
     *      partial key.
     * @throws KeyIllegalFieldError If any field is not part of the key.
     * @throws KeyIllegalKeyTypeError If the key is not ordered.
     * @throws KeyMalformedQueryError if the query is malformed.
     */
    public void defineQuery(final KeyFieldValueRangeList keyFields)
        throws KeyIllegalFieldError,
                KeyMalformedQueryError
    {
        // Runs before processFields, so on an unordered key the previous definition is kept.
        validateOrdered();
        processFields(keyFields.getEntries());
        if (!m_hasKeyCoverage)
        {
            /*
             * Just check the order of the fields.
             */
            validateOrderedKey();
        }
        m_query = compileQuery();
    }

    /**
     * Provides the scope to perform a query on that may span
     * a distributed system.
     * <p>
     * It is possible to perform a distributed query on any key whether
     * ordered or unique.
     *
     * @param queryScope Specifies the scope of the query. A local scope
     *      indicates that the query will be done locally only.
     *      If a {@link QueryScope} was previously set,
     *      this value overrides it.
     * @throws IllegalArgumentException if the query scope is invalid.
     * @throws ResourceUnavailableException if the scope is valid, but
     *      cannot be accessed.
     */
    public final void setQueryScope(final QueryScope queryScope)
        throws IllegalArgumentException, ResourceUnavailableException
    {
        // LOCAL is stored as null, which KeyIterator takes as local-only.
        if (queryScope.getScope() == QueryScope.Scope.LOCAL)
        {
            m_queryScope = null;
        }
        else
        {
            // Both calls run before the scope is stored, so if either throws, the previous scope
            // stays in effect.
            ManagedObject.initializeDistributedQuery();
            queryScope.audit();
            m_queryScope = queryScope;
        }
    }

    /**
     * Returns a String specifying the query.
     *
     * @return The string.
     * @throws KeyIncompleteError if all fields that make up the key
     *      are not present in the query.
     */
    @Override
    public String toString()
        throws KeyIncompleteError
    {
        // A unique key with full coverage prints as a single select followed by the matching
        // constructor. Everything else prints as an iteration.
        String res = "";
        if (m_descriptor.m_unique && m_hasKeyCoverage)
        {
            res += "select obj from ";
        }
        else
        {
           res += "for obj in ";
        }
        res += m_descriptor.m_className;
        res += " using ";
        res += m_descriptor.m_keyName;
        res += " where (";
        boolean firstField = true;
        for (KeyFieldEntry fe : m_entries)
        {
            if (!firstField)
            {
                res += " && ";
            }
            else
            {
                firstField = false;
            }
            res += fe.m_name;
            res += getComparisonOp(fe.m_op);
            res += fe.m_value;
        }
        res += ")";
        if (m_descriptor.m_unique && m_hasKeyCoverage)
        {
            res += ";";
        }
        else
        {
            res += " { }";
        }
        if (m_descriptor.m_unique && m_hasKeyCoverage)
        {
            /*
             * Add the matching Java constructor.
             */
            KeyConstructor kc = new KeyConstructor();

            /*
             * Add entries for the key.
             */
            for (KeyFieldEntry fe : m_entries)
            {
                kc.addKeyValue(fe.m_name, fe.m_value);
            }
            res +=" Java constructor: ";
            res += kc.displayConstructor(m_descriptor.m_className);
        }
        /*
         * Add a warning message on range queries.
         */
        if (m_query != null && m_query.m_filters != null)
        {
            // Names each field compiled into a filter, found by matching the filter's key depth to
            // the field's position in the key.
            for (int i=0;i<m_query.m_filters.size();++i)
            {
                KeyInfo filter = m_query.m_filters.get(i);
                int keyDepth = 0;
                for (FieldDescriptor fd : m_descriptor.m_fields)
                {
                    if (keyDepth == filter.m_keyDepth)
                    {
                        res += " [ Warning: field '";
                        res += fd.m_name;
                        res += "' filtered ]";
                        break;
                    }
                    ++keyDepth;
                }
            }
        }
        return res;
    }

    /**
     * Reset the static cache of key descriptors.
     */
    public static void resetCache()
    {
        // The map is replaced, not cleared. KeyQuery objects built earlier keep the descriptor
        // they hold, and only later init calls ask native code again.
        m_map = new ConcurrentHashMap<String, KeyDescriptor>();
    }

    enum CompileFilter
    {
        FILTER_LTEGTE,    // Filter using the value of a field, not a value in the key
        FILTER_NONE       // Do not filter
    }

    private static class FieldDescriptor
    {
        private final String m_name;
        private final int m_typeCode;

        /** Constructor for use by native code.
         *
         * @param name For use by native code.
         * @param typeCode For use by native code.
         */
        FieldDescriptor(final String name,
                         final int typeCode)
        {
            m_name = name;
            m_typeCode = typeCode;
        }

        /**
         * Folds unsigned codes and tkChar onto codes that getTypeCode(Object) can return. A
         * tkULong field therefore accepts an Integer, whose code is tkLong, and a tkChar field
         * accepts a Byte.
         */
        int getTypeCode()
        {
            int typeCode = m_typeCode;

            /*
             * The type codes differ between internal and external.
             */
            switch (m_typeCode)
            {
            case tkChar:
                typeCode = tkOctet;
                break;
            case tkULong:
                typeCode = tkLong;
                break;
            case tkUShort:
                typeCode = tkShort;
                break;
            case tkULongLong:
                typeCode = tkLongLong;
                break;
            default:
                break;
            }

            assert typeCode != tkInvalid;
            return typeCode;
        }
    }

    /**
     * The code treats m_fields as the key's field order. validateOrderedKey and
     * compileOrderedQuery read element 0 as the first key field, and compileSimpleQuery,
     * createEqualsKey and createFilterKey walk it in order.
     */
    private static class KeyDescriptor
    {
        private final String m_className;
        private final String m_keyName;
        private ArrayList<FieldDescriptor> m_fields;
        private boolean m_ordered;
        private boolean m_unique;
        private int m_objDomainId;
        private int m_objTypeId;
        private int m_keyDomainId;
        private int m_keyTypeId;

        /*
         * The remaining fields are populated by native code.
         */
        KeyDescriptor(final String className,
                        final String keyName)
        {
            m_className = className;
            m_keyName = keyName;
            m_fields = new ArrayList<FieldDescriptor>();
            m_ordered = false;
            m_unique = false;
        }
    }

    /*
     * Holds related values for the fields in a CreateBuffer object.
     */
    private static class CreateBuffer
        extends KeyBuffer
    {
        String m_name;
        int m_typeCode;

        /*
         * Constructs a CreateBuffer based on a
         * KeyFieldEntry.
         *
         * @param fe A field entry.
         * @throws KeyIllegalFieldError If the field type is not supported.
         */
        CreateBuffer(final KeyFieldEntry fe)
            throws KeyIllegalFieldError
        {
            m_name = fe.m_name;
            m_typeCode = getTypeCode(fe.m_value);

            /*
             * Write the field value to the KeyBuffer.
             */
            try
            {
                // An unsupported value type comes out of writeObject as IllegalArgumentException
                // and is reported as KeyIllegalFieldError naming the field.
                writeObject(fe.m_value);
            }
            catch(IllegalArgumentException iae)
            {
                throw new KeyIllegalFieldError("Field " +
                                            fe.m_name +
                                            " containing " +
                                            fe.m_value.getClass() +
                                            " is not supported");
            }
        }
    }

    /**
     * m_keyInfo1 alone with m_hasRange false is a full equality key. Otherwise there are one or
     * two bounds with optional filters. KeyIterator picks its native call from m_hasRange and
     * m_keyInfo2.
     */
    private static class CompiledQuery
    {
        KeyInfo m_keyInfo1; // Always defined
        KeyInfo m_keyInfo2; // Used for range queries.
        ArrayList<KeyInfo> m_filters; // Used for range queries
        boolean m_hasRange;

        CompiledQuery()
        {
            m_keyInfo1 = null;
            m_keyInfo2 = null;
            m_filters = null;
            m_hasRange = false;
        }

        void addRange(final KeyInfo keyInfo)
        {
            if (m_keyInfo1 == null)
            {
                m_keyInfo1 = keyInfo;
            }
            else
            {
                // compileOrderedQuery adds at most two bounds, so a third is not expected.
                assert m_keyInfo2 == null;
                m_keyInfo2 = keyInfo;
            }
            m_hasRange = true;
        }

        void addKeyInfo(final KeyInfo keyInfo)
        {
            // A full-key lookup has exactly one KeyInfo and no range.
            assert !m_hasRange;
            assert m_keyInfo1 == null;
            m_keyInfo1 = keyInfo;
        }

        void addFilter(final KeyInfo keyInfo)
        {
            // Filters only apply on top of a range bound.
            assert m_hasRange;
            if (m_filters == null)
            {
                m_filters = new ArrayList<KeyInfo>();
            }
            m_filters.add(keyInfo);
        }
    }

    /**
     * KeyResultSet implementation.
     */
    private class KeyResultSet<T>
        implements Iterable<T>
    {
        KeyOrderedBy m_orderBy;
        LockMode m_objectLock;
        int m_rangeQueryType;
        final KeyQuery<T> m_keyQuery;

        KeyResultSet(final KeyQuery<T> keyQuery,
                      final KeyOrderedBy orderBy,
                      final LockMode objectLock)
        {
            m_keyQuery = keyQuery;
            m_orderBy = orderBy;
            m_objectLock = objectLock;
            m_rangeQueryType = RangeQueryType_Range;
        }

        KeyResultSet(final KeyQuery<T> keyQuery,
                      final LockMode objectLock)
        {
            m_keyQuery = keyQuery;
            m_orderBy = KeyOrderedBy.ASCENDING;
            m_objectLock = objectLock;
            m_rangeQueryType = RangeQueryType_Range;
        }

        @Override
        public Iterator<T> iterator()
        {
            // Each call opens a new native query. The Iterable can therefore be traversed more
            // than once, and each iterator holds its own handle.
            return new KeyIterator<T>(m_keyQuery,
                                        m_orderBy,
                                        m_objectLock,
                                        m_rangeQueryType);
        }
    };

    /**
     * Provides an {@link Iterator} interface to a key query.
     * This is a private class instantiated by the KeyQuery
     * object.
     */
    private static class KeyIterator<T>
        implements Iterator<T>
    {
        private long m_cHandle;
        private T m_next;

        /**
         * Opens the native handle and prefetches the first object, so hasNext is only a null
         * check. With a distributed scope, the matching load call is made before the local handle
         * is opened.
         */
        KeyIterator(final KeyQuery<T> keyQuery,
                     final KeyOrderedBy orderBy,
                     final LockMode objectLock,
                     final int rangeQueryType)
        {
            CompiledQuery compiledQuery = keyQuery.m_query;
            KeyDescriptor keyDescriptor = keyQuery.m_descriptor;
            QueryScope queryScope = keyQuery.m_queryScope;

            /*
             * Determine the actual scope.
             */
            DistributedQuery distributedQuery = null;
            if (queryScope != null)
            {
                distributedQuery = keyQuery.getDistributedQuery();
            }

            /*
             * Use info from the compiledQuery to execute the query
             * on the current server.
             */
            assert compiledQuery.m_keyInfo1 != null;
            // No range uses _initKey, one bound uses _initRange1, and two bounds use _initRange2,
            // which alone receives rangeQueryType.
            if (!compiledQuery.m_hasRange)
            {
                /*
                 * We have an = partial key, or the full key, so
                 * we can use "load" to get all the remote
                 * objects.
                 */
                if (queryScope != null  && distributedQuery != null)
                {
                    distributedQuery.loadObjects(queryScope,
                                                 keyDescriptor.m_objDomainId,
                                                 keyDescriptor.m_objTypeId,
                                                 keyDescriptor.m_keyDomainId,
                                                 keyDescriptor.m_keyTypeId,
                                                 compiledQuery.m_keyInfo1.array(),
                                                 mapObjectLock(objectLock));
                }
                m_cHandle = _initKey(keyDescriptor.m_objDomainId,
                                     keyDescriptor.m_objTypeId,
                                     keyDescriptor.m_keyDomainId,
                                     keyDescriptor.m_keyTypeId,
                                     mapObjectLock(objectLock),
                                     compiledQuery.m_keyInfo1.array());
            }
            else if (compiledQuery.m_keyInfo2 == null)
            {
                assert compiledQuery.m_hasRange;
                assert compiledQuery.m_keyInfo2 == null;

                KeyInfo[] filters = compiledQuery.m_filters == null ?
                                        null : compiledQuery.m_filters.toArray(new KeyInfo[0]);
                /*
                 * The query compiled to a case using a partial key and an orderBy.
                 */
                if (queryScope != null  && distributedQuery != null)
                {
                    distributedQuery.loadRange1(queryScope,
                                                keyDescriptor.m_objDomainId,
                                                keyDescriptor.m_objTypeId,
                                                keyDescriptor.m_keyDomainId,
                                                keyDescriptor.m_keyTypeId,
                                                keyQuery.mapOrderBy(orderBy),
                                                mapObjectLock(objectLock),
                                                compiledQuery.m_keyInfo1.m_keyDepth,
                                                compiledQuery.m_keyInfo1.m_rop,
                                                compiledQuery.m_keyInfo1.array(),
                                                filters);
                }
                m_cHandle = _initRange1(keyDescriptor.m_objDomainId,
                                        keyDescriptor.m_objTypeId,
                                        keyDescriptor.m_keyDomainId,
                                        keyDescriptor.m_keyTypeId,
                                        keyQuery.mapOrderBy(orderBy),
                                        mapObjectLock(objectLock),
                                        compiledQuery.m_keyInfo1.m_keyDepth,
                                        compiledQuery.m_keyInfo1.m_rop,
                                        compiledQuery.m_keyInfo1.array(),
                                        filters);
            }
            else
            {
                assert compiledQuery.m_hasRange;
                assert compiledQuery.m_keyInfo2 != null;
                /*
                 * The query compiled to a range case.
                 */
                KeyInfo[] filters = compiledQuery.m_filters == null ?
                                        null : compiledQuery.m_filters.toArray(new KeyInfo[0]);
                if (queryScope != null  && distributedQuery != null)
                {
                    distributedQuery.loadRange2(queryScope,
                                                keyDescriptor.m_objDomainId,
                                                keyDescriptor.m_objTypeId,
                                                keyDescriptor.m_keyDomainId,
                                                keyDescriptor.m_keyTypeId,
                                                keyQuery.mapOrderBy(orderBy),
                                                mapObjectLock(objectLock),
                                                compiledQuery.m_keyInfo1.m_keyDepth,
                                                compiledQuery.m_keyInfo1.m_rop,
                                                compiledQuery.m_keyInfo1.array(),
                                                compiledQuery.m_keyInfo2.m_keyDepth,
                                                compiledQuery.m_keyInfo2.m_rop,
                                                compiledQuery.m_keyInfo2.array(),
                                                filters,
                                                rangeQueryType);
                }
                m_cHandle = _initRange2(keyDescriptor.m_objDomainId,
                                        keyDescriptor.m_objTypeId,
                                        keyDescriptor.m_keyDomainId,
                                        keyDescriptor.m_keyTypeId,
                                        keyQuery.mapOrderBy(orderBy),
                                        mapObjectLock(objectLock),
                                        compiledQuery.m_keyInfo1.m_keyDepth,
                                        compiledQuery.m_keyInfo1.m_rop,
                                        compiledQuery.m_keyInfo1.array(),
                                        compiledQuery.m_keyInfo2.m_keyDepth,
                                        compiledQuery.m_keyInfo2.m_rop,
                                        compiledQuery.m_keyInfo2.array(),
                                        filters,
                                        rangeQueryType);
            }
            // A null from _next marks the end of the results.
            m_next = _next(m_cHandle);
        }

        @Override
        public boolean hasNext()
        {
            if (m_next == null)
            {
                dispose();
            }
            return m_next != null;
        }

        @Override
        public T next()
        {
            T t = m_next;
            /*
             * Only attempt to get the next object if there is one.
             */
            if (m_cHandle != 0)
            {
                // Returning the last object leaves the handle open. It is released when hasNext
                // reports no more objects, when next is called with no current object, by
                // dispose, or on finalization.
                m_next = _next(m_cHandle);

                if (t == null)
                {
                    /*
                     * No more objects so we can cleanup and free the
                     * C Handle.
                     */
                    dispose();
                }
            }
            return t;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        private void dispose()
        {
            if (m_cHandle != 0)
            {
                _delete(m_cHandle);
            }
            // Zeroing the handle turns a later dispose or finalize into a no-op, so _delete runs
            // at most once per handle.
            m_cHandle = 0;
            m_next = null;
        }

        @Override
        protected void finalize()
        {
            // Releases the native handle of an iterator abandoned before its end.
            dispose();
        }

        int size()
        {
            // Reads the open handle, so it must be called before dispose, as cardinality does.
            return _size(m_cHandle);
        }

        /*
         * Native methods.
         */
        native long _initKey(final int objDomainId,
                                    final int objTypeId,
                                    final int keyDomainId,
                                    final int keyTypeId,
                                    final int lockMode,
                                    final byte[] keyData);

        native long _initRange1(final int objDomainId,
                                final int objTypeId,
                                final int keyDomainId,
                                final int keyTypeId,
                                final int orderBy,
                                final int lockMode,
                                final int keyDepth,
                                final int rop,
                                final byte[] keyData,
                                KeyInfo[] filters);


        native long _initRange2(final int objDomainId,
                                final int objTypeId,
                                final int keyDomainId,
                                final int keyTypeId,
                                final int orderBy,
                                final int lockMode,
                                final int keyDepth1,
                                final int rop1,
                                final byte[] keyData1,
                                final int keyDepth2,
                                final int rop2,
                                final byte[] keyData2,
                                KeyInfo[] filters,
                                final int rangeQueryType);

        native int _size(final long handle);

        native T _next(final long handle);

        native void _delete(final long handle);
    }

    /* instance variables */

    private KeyDescriptor m_descriptor;
    private CompiledQuery m_query; // Only used when defineQuery is called
    private ArrayList<KeyFieldEntry> m_entries;
    private boolean m_hasKeyCoverage;
    private boolean m_hasRangeOperators;
    private QueryScope m_queryScope;
    private static Map<String, KeyDescriptor> m_map =
            new ConcurrentHashMap<String,KeyDescriptor>();

    /** Private constructor for use by native code.
     *
     */
    @SuppressWarnings("unused")
    private KeyQuery()
    {
    }

    /**
     * Constructs a new {@code KeyQuery} to be executed on an
     * ordered or unique key.
     *
     * @param klass The managed object class to be queried.
     * @param keyName The name of the key as defined in the key
     *      annotation.
     * @throws KeyUnknownKeyNameError If the keyname is invalid.
     */
    KeyQuery(final Class<T> klass,
              final String keyName)
        throws KeyUnknownKeyNameError
    {
        init(klass.getName(), keyName);
    }

    /**
      * Constructs a new {@code KeyQuery} to be executed on an
      * ordered or unique key.
      *
      * @param className The fully qualified name of the object class being queried.
      * @param keyName The name of the key as defined in the key
      *      annotation.
      * @throws KeyUnknownKeyNameError If the keyname is invalid.
      */
     KeyQuery(final String className,
               final String keyName)
         throws KeyUnknownKeyNameError
     {
         init(className, keyName);
     }


    /*
     * Initializes the KeyQuery object.
     *
     * @param className The name of the class being queried.
     * @param keyName The name of the key as defined in the key
     *      annotation.
     * @throws KeyUnknownKeyNameError If the keyname is invalid.
     */
    void init(final String className,
                 final String keyName)
        throws  KeyUnknownKeyNameError
    {
        /*
         * First attempt to get the key information from the cache and
         * create an entry if one does not already exist.
         */
        final String keyDescriptorKey = className + "." + keyName;
        // The lookup and the insert are separate steps, so two threads may both build a
        // descriptor, and the later put replaces the earlier one.
        m_descriptor = m_map.get(keyDescriptorKey);
        if (m_descriptor == null)
        {
            /*
             * Create a descriptor for the object and populate it.
             */
            m_descriptor = new KeyDescriptor(className, keyName);
            // An unknown key is not cached, so each later attempt asks native code again.
            if (!_getKeyDescriptor(m_descriptor))
            {
                throw new KeyUnknownKeyNameError("Unknown keyName " + keyName);
            }
            m_map.put(keyDescriptorKey, m_descriptor);
        }
        // A new query starts with no coverage and a local scope. m_query stays unset until
        // defineQuery or a min/max call.
        m_hasKeyCoverage = false;
        m_hasRangeOperators = false;
        m_queryScope = null;
    }

    /**
     * m_query is reset before anything else. If validation then throws, no compiled query is left
     * and later executions throw KeyIncompleteError, although m_entries has already been replaced.
     */
    private void processFields(final ArrayList<KeyFieldEntry> entries)
        throws KeyIllegalFieldError,
                KeyMalformedQueryError
    {
        /*
         * Set the entry values.
         */
        m_query = null;
        m_entries = entries;

        /*
         * Validate the fields.
         */
        validateFields();

        /*
         * Check to see whether we have full coverage of the key.
         */
        checkForKeyCoverage();
    }

    private void validateFields()
        throws KeyIllegalFieldError,
                KeyMalformedQueryError
    {
        /*
         * Loop through the list of entries, verifying against the
         * descriptor list.
         */
        int count = 0;
        for (KeyFieldEntry fe : m_entries)
        {
            validateField(fe);
            ++count;
        }

        /*
         * Make sure at least one field is present.
         */
        if (count == 0)
        {
            // compileOrderedQuery relies on at least one entry being present.
            throw new KeyMalformedQueryError("No fields defined");
        }

        /*
         * For ordered keys, it is legal to set the same field
         * more than once.
         */
        if (!m_descriptor.m_ordered && count > 1)
        {
            // Ordered keys skip this check, because one field may carry two bounds, as in a >= 1
            // followed by a < 10.
            validateNoDups();
        }
    }

    /*
     * Validate a KeyFieldEntry.
     *
     * @param fe A KeyFieldEntry defining a field and it's value.
     * @throws KeyIllegalFieldError If the field is not part of the key
     *      or its value has the wrong type.
     */
    private void validateField(final KeyFieldEntry fe)
            throws KeyIllegalFieldError,
                    KeyMalformedQueryError
    {
        boolean found = false;
        // Does not stop at the first match; every descriptor with the name validates the value.
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            if (fe.m_name.equals(fd.m_name))
            {
                validateValue(fd, fe.m_value);
                found = true;
            }
        }
        if (!found)
        {
            throw new KeyIllegalFieldError("Field " + fe.m_name + " is not part of the key");
        }
    }

    /*
     * Similar to validateField except does not throw an exception if field
     * was not found.
     */
    private boolean findField(final KeyFieldEntry fe)
    {
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            if (fe.m_name.equals(fd.m_name))
            {
                return true;
            }
        }
        return false;
    }

    /*
     * Validate for duplicates in the KeyFieldValueList.
     */
    private void validateNoDups()
            throws KeyMalformedQueryError
    {
        assert !m_descriptor.m_ordered;

        /*
         * If the key is an unordered key, then it should not be possible to
         * define a field twice.
         */
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            int count = 0;
            for (KeyFieldEntry fe : m_entries)
            {
                if (fd.m_name.equals(fe.m_name))
                {
                    ++count;
                }
            }
            if (count > 1)
            {
                throw new KeyMalformedQueryError("Field " + fd.m_name + " exists more than once in the KeyFieldValueList list");
            }
        }
    }

    /*
     * Validate a value of a field.
     * @param fd The field to validate the value against.
     * @param value The value that is being specified for the field.
     * @throws KeyIllegalFieldError if the field type is not the expected type.
     */
    private void validateValue(final FieldDescriptor fd,
                                 final Object value)
            throws KeyIllegalFieldError
    {
        assert value != null;
        final int typeCode = getTypeCode(value);
        // Compared with the folded field code, so an Integer given for a short field fails with
        // "Illegal type int for field ..., expected short".
        if (typeCode != fd.getTypeCode())
        {
            throw new KeyIllegalFieldError("Illegal type " +
                                           getTCString(typeCode) +
                                           " for field " + fd.m_name +
                                           ", expected " +
                                           getTCString(fd.getTypeCode()));
        }
        return;
    }

    /**
     * Field names outside the key were already refused by validateFields, so only counts and
     * operators decide coverage.
     */
    private void checkForKeyCoverage()
    {
        /*
         * Determine from the key entries, whether full coverage exists.
         * First check to see if any operators are not EQ.
         */
        m_hasRangeOperators = false;
        for (KeyFieldEntry fe : m_entries)
        {
            // Any non-EQ operator rules out full coverage, which means an exact match on every key
            // field.
            if (fe.m_op != KeyComparisonOperator.EQ)
            {
                m_hasKeyCoverage = false;
                m_hasRangeOperators = true;
                return;
            }
        }

        /*
         * Perform a check to see if all fields are represented in the entries.
         */
        int count = 0;
        // One counter per key field, in descriptor order, and coverage needs every count to be
        // exactly 1. On key fields a and b, the entries a == 1, a == 2 give counts 2 and 0, so
        // there is no coverage.
        int[] fieldCnt = new int[m_descriptor.m_fields.size()];
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            fieldCnt[count] = 0;
            for (KeyFieldEntry fe : m_entries)
            {
                if (fd.m_name.equals(fe.m_name))
                {
                    ++fieldCnt[count];
                }
            }
            ++count;
        }

        /*
         * Ensure each field is represented exactly once.
         */
        m_hasKeyCoverage = true;
        for (int i=0; i<count;++i)
        {
            if (fieldCnt[i] != 1)
            {
                m_hasKeyCoverage = false;
                break;
            }
        }
    }

    private void validateKeyCoverage()
        throws KeyIncompleteError
    {
        if (!m_hasKeyCoverage)
        {
            /*
             * Build the list of the missing fields.
             */
            String missing = "";
            for (FieldDescriptor fd : m_descriptor.m_fields)
            {
                boolean found = false;
                for (KeyFieldEntry fe : m_entries)
                {
                    if (fd.m_name.equals(fe.m_name))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    missing += ", missing field '" + fd.m_name + "'";
                }
            }
            throw new KeyIncompleteError("Not all required fields are present" + missing);
        }
    }

    private void validateOrderedKey()
        throws KeyMalformedQueryError
    {
        assert !m_hasKeyCoverage; // For range queries, full coverage is not possible

        /*
         * Do a quick check to ensure that the first field of the key is specified first.
         */
        int numKeys = 0;
        // Only the first entry is constrained: it must name the first key field and may not use
        // !=, because compileOrderedQuery builds the search position from it. Later entries may
        // come in any order.
        final String firstField = m_descriptor.m_fields.get(0).m_name;
        for (KeyFieldEntry fe : m_entries)
        {
            if (!(fe.m_name.equals(firstField)) && numKeys == 0)
            {
                throw new KeyMalformedQueryError("Range queries must use the '" +
                                                    firstField +
                                                    "' field as the first entry");
            }

            /*
             * Ensure the first operator is not NEQ.
             */
            if (fe.m_op == KeyComparisonOperator.NEQ && numKeys == 0)
            {
                throw new KeyMalformedQueryError("Illegal operator != in range query");
            }
            ++numKeys;
        }
    }

    /*
     * Validate a min/max query.
     */
    private void validateMinMaxQuery(CompiledQuery query)
        throws KeyMalformedQueryError
    {
        /*
         * Validate the entries, if there are any entries.
         */
        if (m_entries != null)
        {
            // Only EQ, GTE and LTE can be folded into a min/max search key by createEqualsKey with
            // FILTER_NONE.
            for (KeyFieldEntry fe : m_entries)
            {
                if (fe.m_op != KeyComparisonOperator.EQ &&
                        fe.m_op != KeyComparisonOperator.GTE &&
                        fe.m_op != KeyComparisonOperator.LTE)
                {
                    throw new KeyMalformedQueryError("Illegal operator" +
                                                      getComparisonOp(fe.m_op) +
                                                      "used in query \"" +
                                                      this +
                                                      "\"");
                }
            }
        }
        // A min/max lookup takes a single key position, so anything that could not be folded into
        // it is left as a filter and refused.
        if (query.m_filters != null)
        {
            throw new KeyMalformedQueryError("filter present on query \"" +
                                              this +
                                              "\"");
        }
    }

    private void validateExecution()
            throws KeyIncompleteError
    {
        // getMinimumResult and getMaximumResult may create m_query with no fields defined, so a
        // non-null m_query alone does not prove defineQuery ran. The m_entries check below catches
        // that case.
        if (m_query == null)
        {
            throw new KeyIncompleteError("No query has been defined");
        }
        if (m_entries == null)
        {
            throw new KeyIncompleteError("No fields have been defined");
        }
        assert m_hasKeyCoverage || m_descriptor.m_ordered;
    }

    private void validateOrdered()
        throws KeyIllegalKeyTypeError
    {
        if (!m_descriptor.m_ordered)
        {
            throw new KeyIllegalKeyTypeError("Key is not ordered");
        }
    }

    /*
     * Compile to a simple case.
     * The KeyFieldValueList is known to be complete in this case.
     */
    private CompiledQuery compileSimpleQuery()
    {
        assert m_hasKeyCoverage;
        // Key bytes follow descriptor order, whatever the entry order: b == 2, a == 1 on key
        // fields a, b writes 1 then 2. Coverage guarantees exactly one entry per field.
        CompiledQuery query = new CompiledQuery();
        KeyInfo keyInfo = new KeyInfo();

        /*
         * We can scan the descriptor list to build the key in
         * the correct order.
         *
         * Build the key.
         */
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            for (KeyFieldEntry fe : m_entries)
            {
                if (fd.m_name.equals(fe.m_name))
                {
                    keyInfo.addKeyData(fe.m_value);
                    break;
                }
            }
        }
        query.addKeyInfo(keyInfo);
        return query;
    }

    /*
     * Compile to an ordered case.
     */
    private CompiledQuery compileOrderedQuery(CompileFilter filter)
    {
        // Produces one or two range bounds plus any filters. With key fields a, b, c and
        // FILTER_LTEGTE, a == 1, b == 2, c >= 3 gives one bound on a and b of depth 2 and leaves c
        // >= 3 as a filter. a >= 1, a < 10 gives two bounds and sets m_keyInfo2.
        assert m_descriptor.m_ordered;
        CompiledQuery query = new CompiledQuery();
        final String firstField = m_descriptor.m_fields.get(0).m_name;

        /*
         * The first field is the only field that can be used to
         * create a context for orderBy; validateOrderedKey ensures
         * it is the first entry.
         */
        Iterator<KeyFieldEntry> iter = m_entries.iterator();
        assert iter.hasNext();
        KeyFieldEntry fe = iter.next();
        assert firstField.equals(fe.m_name);
        assert fe.m_op != KeyComparisonOperator.NEQ;

        /*
         * Build an initial key based on the first entry in the list.
         */
        final KeyComparisonOperator firstOp = fe.m_op;
        // The first entry's operator becomes the bound's operator. For EQ, createEqualsKey may
        // replace it.
        KeyInfo keyInfo = new KeyInfo(mapComparisonOp(fe.m_op));
        if (fe.m_op == KeyComparisonOperator.EQ)
        {
            /*
             * Build up as many equals as possible.
             */
            createEqualsKey(keyInfo, filter);
            assert keyInfo.m_keyDepth > 0;

            /*
             * Skip over any field entries that have already been added to
             * the constructed key.
             */
            for (int keyDepth = keyInfo.m_keyDepth; keyDepth > 0; --keyDepth)
            {
                // createEqualsKey consumed m_keyDepth entries, counting the one already taken.
                // Advancing m_keyDepth times leaves fe on the first entry not in the key, or null
                // when none remain.
                fe = iter.hasNext() ? iter.next() : null;
            }
        }
        else
        {
            /*
             * Add the value and operator to the range.
             */
            keyInfo.addKeyData(fe.m_value);
            fe = iter.hasNext() ? iter.next() : null;
        }
        // A second bound is only taken when the next entry names the first key field again with
        // the opposite direction, as in a > 1 then a <= 9. With a >= 1 then a >= 5, the second
        // entry becomes a filter.
        query.addRange(keyInfo);

        /*
         * Determine from the initial key, whether there is a range, or if this operation
         * will aggregrate to a min or max.
         */
        if (fe != null && firstField.equals(fe.m_name) && isRange(firstOp, fe.m_op))
        {
            /*
             * Add a range component to the key.
             */
            keyInfo = new KeyInfo(mapComparisonOp(fe.m_op));

            /*
             * Add the rest of the value to the key.
             */
            keyInfo.addKeyData(fe.m_value);
            query.addRange(keyInfo);
            fe = iter.hasNext() ? iter.next() : null;
       }

        /*
         * Add any further filters.
         */
        while (fe != null)
        {
            // Every entry after the bounds becomes a filter, including later ones on the first
            // field. addFilter asserts that a range bound already exists.
            query.addFilter(createFilterKey(fe));
            fe = iter.hasNext() ? iter.next() : null;
        }

        return query;
    }

    /*
     * Compile the query.
     */
    private CompiledQuery compileQuery()
    {
        // Full coverage compiles to an exact key. Otherwise FILTER_LTEGTE keeps only leading
        // equalities in the key and turns the later operators into bounds or filters.
        if (m_hasKeyCoverage)
        {
            return compileSimpleQuery();
        }
        return compileOrderedQuery(CompileFilter.FILTER_LTEGTE);
    }

    /*
     * Create an equals key. The method does a traversal of the list of entry
     * keys combined with a traversal of a prototype expected key. The keys
     * will match upto the point of divergence or until the entry list has
     * been exhausted.
     *
     * The equals key will have either an EQ operator or GTE/LTE operator.
     */
    private void createEqualsKey(KeyInfo keyInfo, CompileFilter filter)
    {
        /*
         * Traverse the list of entries in the query in order to locate
         * the number of equals, collecting the matching entries.
         */
        Iterator<FieldDescriptor> fdIter = m_descriptor.m_fields.iterator();
        // Descriptor fields and entries advance together, so a field joins the key only when it
        // sits at the same position in both lists. With a == 1, c == 3 on key fields a, b, c, the
        // key stops after a.
        Iterator<KeyFieldEntry> feIter = m_entries.iterator();
        ArrayList<KeyFieldEntry> entries = new ArrayList<KeyFieldEntry>();
        // Starts from the operator already on keyInfo, so with FILTER_LTEGTE the bound keeps EQ.
        int lastOp = keyInfo.m_rop;
        while(feIter.hasNext() && fdIter.hasNext())
        {
            FieldDescriptor fd = fdIter.next();
            KeyFieldEntry fe = feIter.next();

            if (filter == CompileFilter.FILTER_LTEGTE)
            {
                if (fd.m_name.equals(fe.m_name) && fe.m_op == KeyComparisonOperator.EQ)
                {
                    entries.add(fe);
                }
                else
                {
                    break;
                }
            }
            else
            {
                assert filter == CompileFilter.FILTER_NONE;
                if (fd.m_name.equals(fe.m_name) &&
                        (fe.m_op == KeyComparisonOperator.EQ
                                || fe.m_op == KeyComparisonOperator.GTE
                                || fe.m_op == KeyComparisonOperator.LTE))
                {
                    entries.add(fe);
                    lastOp = mapComparisonOp(fe.m_op);
                    // In FILTER_NONE mode a single GTE or LTE entry may close the key and sets its
                    // operator, and nothing after it is added. a == 1, b >= 5, c == 3 gives depth
                    // 2 with GTE, and c == 3 is left over as a filter.
                    if (fe.m_op == KeyComparisonOperator.GTE || fe.m_op == KeyComparisonOperator.LTE)
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        /*
         * Build the key based on the entries.
         */
        keyInfo.m_rop = lastOp;
        // m_keyDepth counts fields, not bytes.
        keyInfo.m_keyDepth = 0;
        for (KeyFieldEntry fe : entries)
        {
            keyInfo.addKeyData(fe.m_value);
            ++keyInfo.m_keyDepth;
        }
        assert keyInfo.m_keyDepth > 0;
        return;
    }

    /*
     * Determines from the first two operators whether a range is specified.
     */
    private boolean isRange(final KeyComparisonOperator rop1,
                             final KeyComparisonOperator rop2)
    {
        // True only when one operator is GT or GTE and the other is LT or LTE, in either order. EQ
        // and NEQ never form a range.
        if ((rop1 == KeyComparisonOperator.GTE ||
                rop1 == KeyComparisonOperator.GT) &&
               (rop2 == KeyComparisonOperator.LTE ||
                       rop2 == KeyComparisonOperator.LT))
        {
            return true;
        }
        else if ((rop2 == KeyComparisonOperator.GTE ||
                    rop2 == KeyComparisonOperator.GT) &&
                   (rop1 == KeyComparisonOperator.LTE ||
                        rop1 == KeyComparisonOperator.LT))
        {

            return true;
        }
        return false;
    }

    /*
     * Create a key that will be used in a filter. Note that
     * all knowledge about what part of the key is defined is
     * abandoned. The actual value is sufficient, along with offset,
     * comparison operator and a key mask that has 0s from offset 0
     * to the offset - 1.
     */
    private KeyInfo createFilterKey(final KeyFieldEntry fe)
    {
        // pos sums the byte widths of the key fields before fe's field; that many zero bytes are
        // written ahead of the value, and keyDepth counts those fields. With key fields short,
        // int, then fe's field, pos is 2 + 4 = 6 and keyDepth is 2.
        int keyDepth = 0;
        int pos = 0;
        for (FieldDescriptor fd : m_descriptor.m_fields)
        {
            if (fd.m_name.equals(fe.m_name))
            {
                break;
            }

            /*
             * Calculate the offset.
             */
            pos += getKeyOffset(fd.getTypeCode());
            ++keyDepth;
        }
        /*
         * The filter uses the negated operator.
         */
        final KeyComparisonOperator filterOp = getFilterOp(fe.m_op);

        // The stored operator is the complement of the entry's, so an entry c >= 3 is stored with
        // LT.
        KeyInfo keyInfo = new KeyInfo(mapComparisonOp(filterOp));

        /*
         * Pad the previous fields with 0 up to the offset of the field.
         */
        while (pos > 0)
        {
            keyInfo.addKeyData((byte)0);
            --pos;
        }

        /*
         * Add the field value which is the value used in the filter.
         */
        keyInfo.addKeyData(fe.m_value);

        /*
         * Fill in the additional fields.
         */
        keyInfo.m_keyDepth = keyDepth;
        return keyInfo;
    }

    /*
     * Negates the operator.
     */
    private KeyComparisonOperator getFilterOp(final KeyComparisonOperator op)
    {
        // Each operator maps to its logical complement: GTE and LT swap, GT and LTE swap, EQ and
        // NEQ swap. Applying it twice returns the original.
        KeyComparisonOperator filterOp;
        if (op == KeyComparisonOperator.GTE)
        {
            filterOp = KeyComparisonOperator.LT;
        }
        else if (op == KeyComparisonOperator.GT)
        {
            filterOp = KeyComparisonOperator.LTE;
        }
        else if (op == KeyComparisonOperator.LTE)
        {
            filterOp = KeyComparisonOperator.GT;
        }
        else if (op == KeyComparisonOperator.LT)
        {
            filterOp = KeyComparisonOperator.GTE;
        }
        else if (op == KeyComparisonOperator.NEQ)
        {
            filterOp = KeyComparisonOperator.EQ;
        }
        else
        {
            assert op == KeyComparisonOperator.EQ;
            filterOp = KeyComparisonOperator.NEQ;
        }
        return filterOp;
    }

    /*
     * Maps a KeyOrderedBy to a native defined int.
     *
     * @param orderBy The KeyOrderedBy to map.
     * @return An integer constant representative of the KeyOrderedBy.
     */
    private int mapOrderBy(final KeyOrderedBy orderBy)
    {
        return orderBy == KeyOrderedBy.ASCENDING ?
                SWRBTreeAscending : SWRBTreeDescending;
    }

    /*
     * Maps a LockMode to a native defined int.
     *
     * @param objectLock The LockMode to map.
     * @return An integer constant representative of the LockMode.
     */
    static int mapObjectLock(final LockMode objectLock)
    {
        // A null objectLock makes this switch throw NullPointerException. getResults checks for
        // null itself before reaching here.
        switch (objectLock)
        {
            case NOLOCK:
                return KeyOptNoLock;
            case READLOCK:
                return KeyOptReadLock;
            default:
                assert objectLock == LockMode.WRITELOCK;
                return KeyOptWriteLock;
        }
    }

    /*
     * Maps a KeyComparisonOperator to a native defined int.
     *
     * @param op The KeyComparisonOperator to map.
     * @return An integer constant representative of the KeyComparisonOperator.
     */
    private int mapComparisonOp(final KeyComparisonOperator op)
    {
        switch (op)
        {
        case NEQ:
            return ObjSrv_NEQ;
        case GTE:
            return ObjSrv_GTE;
        case GT:
            return ObjSrv_GT;
        case LTE:
            return ObjSrv_LTE;
        case LT:
            return ObjSrv_LT;
        default:
            assert op == KeyComparisonOperator.EQ;
            return ObjSrv_EQ;
        }
    }

    /*
     * Attach the object matching the compiled full key. With a query
     * scope set, the remote nodes are searched first.
     */
    private T attachObject(final LockMode objectLock)
    {
        final KeyDescriptor kd = m_descriptor;
        final KeyInfo keyInfo = m_query.m_keyInfo1;
        if (m_queryScope != null)
        {
            DistributedQuery distributedQuery = getDistributedQuery();
            if (distributedQuery != null)
            {
                distributedQuery.findObject(m_queryScope,
                                            kd.m_objDomainId,
                                            kd.m_objTypeId,
                                            kd.m_keyDomainId,
                                            kd.m_keyTypeId,
                                            keyInfo.array(),
                                            mapObjectLock(objectLock));
            }
        }
        return _attachObject(kd.m_objDomainId,
                             kd.m_objTypeId,
                             kd.m_keyDomainId,
                             kd.m_keyTypeId,
                             keyInfo.array(),
                             mapObjectLock(objectLock));
    }

    /*
     * Attach the object with the minimum key value at the bound of the
     * compiled query.
     */
    private T attachMinimum(final CompiledQuery query,
                            final LockMode objectLock)
    {
        final KeyDescriptor kd = m_descriptor;
        final KeyInfo keyInfo = query.m_keyInfo1;
        if (m_queryScope != null)
        {
            DistributedQuery distributedQuery = getDistributedQuery();
            if (distributedQuery != null)
            {
                distributedQuery.findMinimum(m_queryScope,
                                             kd.m_objDomainId,
                                             kd.m_objTypeId,
                                             kd.m_keyDomainId,
                                             kd.m_keyTypeId,
                                             keyInfo.m_keyDepth,
                                             keyInfo.m_rop,
                                             keyInfo.array(),
                                             mapObjectLock(objectLock));
            }
        }
        return _attachMinimum(kd.m_objDomainId,
                              kd.m_objTypeId,
                              kd.m_keyDomainId,
                              kd.m_keyTypeId,
                              keyInfo.m_keyDepth,
                              keyInfo.m_rop,
                              keyInfo.array(),
                              mapObjectLock(objectLock));
    }

    /*
     * Attach the object with the maximum key value at the bound of the
     * compiled query.
     */
    private T attachMaximum(final CompiledQuery query,
                            final LockMode objectLock)
    {
        final KeyDescriptor kd = m_descriptor;
        final KeyInfo keyInfo = query.m_keyInfo1;
        if (m_queryScope != null)
        {
            DistributedQuery distributedQuery = getDistributedQuery();
            if (distributedQuery != null)
            {
                distributedQuery.findMaximum(m_queryScope,
                                             kd.m_objDomainId,
                                             kd.m_objTypeId,
                                             kd.m_keyDomainId,
                                             kd.m_keyTypeId,
                                             keyInfo.m_keyDepth,
                                             keyInfo.m_rop,
                                             keyInfo.array(),
                                             mapObjectLock(objectLock));
            }
        }
        return _attachMaximum(kd.m_objDomainId,
                              kd.m_objTypeId,
                              kd.m_keyDomainId,
                              kd.m_keyTypeId,
                              keyInfo.m_keyDepth,
                              keyInfo.m_rop,
                              keyInfo.array(),
                              mapObjectLock(objectLock));
    }

    /*
     * Create the object from the compiled full key and the additional
     * field values, which may be null.
     */
    private T createObject(final ArrayList<CreateBuffer> createValues)
    {
        final KeyDescriptor kd = m_descriptor;
        return _createObject(kd.m_objDomainId,
                             kd.m_objTypeId,
                             kd.m_keyDomainId,
                             kd.m_keyTypeId,
                             m_query.m_keyInfo1.array(),
                             createValues == null ? null : createValues.toArray());
    }

    private DistributedQuery getDistributedQuery()
    {
        return ManagedObject.getDistributedQuery();
    }

    private static String getTCString(final int tc)
    {
        String ret = "<unknown>";

        switch (tc)
        {
            case tkShort:
            case tkUShort:
                ret = "short";
                break;

            case tkULong:
            case tkLong:
                ret = "int";
                break;

            case tkULongLong:
            case tkLongLong:
                ret = "long";
                break;

            case tkFloat:
                ret = "float";
                break;

            case tkDouble:
                ret =  "double";
                break;

            case tkBoolean:
                ret =  "boolean";
                break;

            case tkChar:
            case tkOctet:
                ret =  "byte";
                break;

            case tkString:
                ret =  "String";
                break;

            case tkWChar:
                ret =  "char";
                break;

            case tkObjectReference:
                ret =  "Object";
                break;

            case tkSequence:
                ret =  "Array";
                break;

            case tkDate:
                ret =  "java.util.Date";
                break;

            default:
                break;
        }
        return ret;
    }

    private static String getComparisonOp(final KeyComparisonOperator op)
    {
        String ret = null;

        switch (op)
        {
            case EQ:
                ret = " == ";
                break;

            case NEQ:
                ret = " != ";
                break;

            case GTE:
                ret = " >= ";
                break;

            case GT:
                ret = " > ";
                break;

            case LTE:
                ret = " <= ";
                break;

            case LT:
                ret = " < ";
                break;

            default:
                break;
        }
        return ret;
    }

    /* returns the type code for the object */
    private static int getTypeCode(final Object obj)
    {
        // Integer maps to tkLong and Long to tkLongLong, matching the 4- and 8-byte widths in
        // getKeyOffset. A null obj fails every instanceof and throws NullPointerException at
        // getClass.
        int typeCode = tkInvalid;
        if (obj instanceof Integer)
        {
            typeCode = tkLong;
        }
        else if (obj instanceof Long)
        {
            typeCode = tkLongLong;
        }
        else  if (obj instanceof String)
        {
            typeCode = tkString;
        }
        else if (obj instanceof Short)
        {
            typeCode = tkShort;
        }
        else if (obj instanceof Character)
        {
            typeCode = tkWChar;
        }
        else if (obj instanceof Float)
        {
            typeCode = tkFloat;
        }
        else if (obj instanceof Double)
        {
            typeCode = tkDouble;
        }
        else if (obj instanceof Enum)
        {
            typeCode = tkEnum;
        }
        else if (obj instanceof Date)
        {
            typeCode = tkDate;
        }
        else if (obj instanceof Boolean)
        {
            typeCode = tkBoolean;
        }
        else if (obj instanceof Byte)
        {
            typeCode = tkOctet;
        }
        else
        {
            /*
             * If the object is an array, use tkSequence
             * otherwise default to a reference.
             */
            final Class<?> cls = obj.getClass();
            // Any array maps to tkSequence, and every other unlisted type maps to
            // tkObjectReference.
            if (cls.isArray())
            {
                typeCode = tkSequence;
            }
            else
            {
                typeCode = tkObjectReference;
            }
        }

        assert typeCode != tkInvalid;
        return typeCode;
    }

    private static int getKeyOffset(final int tc)
    {
        // The byte width each field type takes in the key, used to place a filter's value.
        // Unlisted types leave size 0 and trip the assertion.
        int size = 0;
        switch (tc)
        {
            case tkShort:
            case tkUShort:
                size = 2;
                break;
            case tkLong:
            case tkULong:
            case tkFloat:
            case tkEnum:
            case tkWChar:
                size = 4;
                break;
            case tkLongLong:
            case tkULongLong:
            case tkDouble:
            case tkDate:
                size = 8;
                break;
            case tkBoolean:
            case tkOctet:
            case tkChar:
                size = 1;
                break;
            case tkObjectReference:
                size = TypeDescriptor.ReferenceSize;
                break;
            case tkString:
                size = 8;
                break;

            default:
                break;
        }
        assert size != 0;
        return size;
    }

    private native boolean  _getKeyDescriptor(final KeyDescriptor descriptor);

    private native T _attachObject(final int objDomainId,
                                              final int objTypeId,
                                              final int keyDomainId,
                                              final int keyTypeId,
                                              final byte[] keyData,
                                              final int lockMode);

    private native T _attachMinimum(final int objDomainId,
                                              final int objTypeId,
                                              final int keyDomainId,
                                              final int keyTypeId,
                                              final int keyDepth,
                                              final int rop,
                                              final byte[] keyData,
                                              final int lockMode);

    private native T _attachMaximum(final int objDomainId,
                                              final int objTypeId,
                                              final int keyDomainId,
                                              final int keyTypeId,
                                              final int keyDepth,
                                              final int rop,
                                              final byte[] keyData,
                                              final int lockMode);

    private native T _createObject(final int objDomainId,
                                              final int objTypeId,
                                              final int keyDomainId,
                                              final int keyTypeId,
                                              final byte[] keyData,
                                              final Object[] createValues);
}
