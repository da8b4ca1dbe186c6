/*
 * Connects Java objects to native storage, where each managed object is addressed by a byte-array
 * reference and its fields live in numbered slots. Native methods cover object lifecycle, locality
 * checks, operation dispatch, and typed slot and array reads and writes. Java-side wrappers turn
 * an object into its reference with ManagedObject.getObjectReference and then call the native
 * form. They also store serializable values as Any-wrapped references and find a slot from a field
 * name through TypeDescriptor. extent may load remote objects through the distributed query before
 * it returns a local Extent.
 */
package com.lanbeto.platform;

import java.util.concurrent.ConcurrentMap;

/**
 * Every member is static, so no per-instance state is kept here, and callers pass the byte-array
 * reference, or an object that resolves to one, on every call.
 */
public class NativeRuntime
{
    public static native boolean isPartitioned(String domain);

    /**
     * Takes the byte-array reference form and returns a String form, while referenceToObject goes
     * from a String back to an Object.
     */
    public static native String objectToReference(byte [] objRef);

    public static native Object referenceToObject(String objRef);

    public static native void enableTriggers(byte [] objRef);

    public static native boolean isLocal(byte [] objRef);

    /**
     * @param objRef Reference to the object.
     * @return true if the object is a JVM local dynamic object.
     */
    public static native boolean isLocalToJVM(byte [] objRef);

    /**
     * @param objRef Reference to object
     * @return -1 if remote, 0 if local to node, 1 if local to JVM
     */
    public static native byte locality(byte [] objRef);

    public static native boolean isEmpty(byte [] objRef);

    /**
     * Returns the byte-array reference that the completion, cancellation and deletion methods
     * below take as their argument.
     */
    public static native byte [] createSMObject(String domain);

    public static native void completeSMObject(byte [] objRef);

    public static native void cancelSMObject(byte [] objRef);

    public static native void deleteSMObject(byte [] objRef);

    /**
     * Takes a class type name rather than an object reference, so it answers per type and not per
     * object.
     */
    public static native int cardinality(String classType);

    /**
     * Convenience overload for a plain Java object: it resolves the reference and then forwards
     * the same domain id, type id and parameters.
     */
    public static Any sendTwoWay(Object object,
                                 int opDomainId,
                                 int opTypeId,
                                 AnyBuffer params)
    {
        // The argument is a byte[], so Java binds this call to the more specific native byte[]
        // overload rather than back to this method, and there is no recursion.
        return sendTwoWay(ManagedObject.getObjectReference(object), opDomainId, opTypeId, params);
    }

    public static Any sendPinnedTwoWay(Object object,
                                       int opDomainId,
                                       int opTypeId,
                                       AnyBuffer params)
    {
        return sendPinnedTwoWay(ManagedObject.getObjectReference(object), opDomainId, opTypeId, params);
    }

    /**
     * Same resolve-then-forward pattern as the two-way wrappers, but no result is returned to the
     * caller.
     */
    public static void sendOneWay(Object object,
                                  int opDomainId,
                                  int opTypeId,
                                  AnyBuffer params)
    {
        sendOneWay(ManagedObject.getObjectReference(object), opDomainId, opTypeId, params);
    }

    public static native Any sendTwoWay(byte [] objRef,
                                        int opDomainId,
                                        int opTypeId,
                                        AnyBuffer params);

    public static native Any sendPinnedTwoWay(byte [] objRef,
                                              int opDomainId,
                                              int opTypeId,
                                              AnyBuffer params);

    public static native void sendOneWay(byte [] objRef,
                                         int opDomainId,
                                         int opTypeId,
                                         AnyBuffer params);

    /**
     * The opaqueInfo int array is handed to the native side untouched, together with the object
     * that is copied to or from.
     */
    public static native void copyFromSharedMemory(byte [] objectReference,
                                                   Object object,
                                                   int[] opaqueInfo);

    public static native void copyToSharedMemory(byte [] objectReference,
                                                 Object object,
                                                 int[] opaqueInfo);

    /**
     * The boxed getters return wrapper objects so that getObject can hand back any slot as an
     * Object, while the primitive getters further down return the raw value without boxing.
     */
    public static native Boolean getBooleanRef(byte [] objRef, long slotNum);

    public static native Byte getByteRef(byte [] objRef, long slotNum);

    public static native Character getCharacterRef(byte [] objRef, long slotNum);

    public static native Short getShortRef(byte [] objRef, long slotNum);

    public static native int getInteger(byte [] objRef, long slotNum);

    public static native Integer getIntegerRef(byte [] objRef, long slotNum);

    public static native long getLong(byte [] objRef, long slotNum);

    public static native Long getLongRef(byte [] objRef, long slotNum);

    public static native float getFloat(byte [] objRef, long slotNum);

    public static native Float getFloatRef(byte [] objRef, long slotNum);

    public static native double getDouble(byte [] objRef, long slotNum);

    public static native Double getDoubleRef(byte [] objRef, long slotNum);

    /**
     * Returns whatever object the slot holds; getSerializable relies on this returning the Any
     * stored by setSerializable.
     */
    public static native Object getReference(byte [] objRef, long slotNum);

    public static native void setBoolean(boolean value, byte [] objRef, long slotNum);

    public static native void setBooleanRef(Boolean value, byte [] objRef, long slotNum);

    public static native void setByte(byte value, byte [] objRef, long slotNum);

    public static native void setByteRef(Byte value, byte [] objRef, long slotNum);

    public static native void setChar(char value, byte [] objRef, long slotNum);

    public static native void setCharacterRef(Character value, byte [] objRef, long slotNum);

    public static native void setShort(short value, byte [] objRef, long slotNum);

    public static native void setShortRef(Short value, byte [] objRef, long slotNum);

    public static native void setInteger(int value, byte [] objRef, long slotNum);

    public static native void setIntegerRef(Integer value, byte [] objRef, long slotNum);

    public static native void setLong(long value, byte [] objRef, long slotNum);

    public static native void setLongRef(Long value, byte [] objRef, long slotNum);

    public static native void setFloat(float value, byte [] objRef, long slotNum);

    public static native void setFloatRef(Float value, byte [] objRef, long slotNum);

    public static native void setDouble(double value, byte [] objRef, long slotNum);

    public static native void setDoubleRef(Double value, byte [] objRef, long slotNum);

    public static native void setReference(Object value, byte [] objRef, long slotNum);

    /**
     * The array functions use auxiliary arguments to represent multi-dimensional arrays.
     * The value 'slotNum' refers to the field within an object reference that represents
     * the array. The argument 'coords' is an array of integers holding the coordinates of
     * the element being accessed, and 'pos' is the current position within 'coords'.
     */

    public static native int getArrayLength(byte [] objRef, long slotNum, int [] coords);

    /**
     * The array setters and getters take the slot holding the array plus coords and pos, which
     * together locate one element of a possibly multi-dimensional array.
     */
    public static native void setByteArray(byte [] objRef, long slotNum, int [] coords, int pos, byte value);

    public static native void setCharArray(byte [] objRef, long slotNum, int [] coords, int pos, char value);

    public static native void setDoubleArray(byte [] objRef, long slotNum, int [] coords, int pos, double value);

    public static native void setFloatArray(byte [] objRef, long slotNum, int [] coords, int pos, float value);

    public static native void setIntArray(byte [] objRef, long slotNum, int [] coords, int pos, int value);

    public static native void setLongArray(byte [] objRef, long slotNum, int [] coords, int pos, long value);

    public static native void setShortArray(byte [] objRef, long slotNum, int [] coords, int pos, short value);

    public static native byte getByteArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native char getCharArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native float getFloatArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native int getIntArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native long getLongArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native short getShortArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native double getDoubleArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native Object getReferenceArray(byte [] objRef, long slotNum, int [] coords, int pos);

    public static native void setReferenceArray(byte [] objRef, long slotNum, int [] coords, int pos, Object value);

    public static native boolean isNull(byte [] objRef, long slotNum);

    public static native void setNull(byte [] objRef, long slotNum);

    /**
     * Reads back a value written by setSerializable: the slot is expected to hold an Any, which is
     * deserialized into the original object.
     */
    public static Object getSerializable(byte [] objRef, long slotNum)
    {
        // If the slot holds a non-null object that is not an Any, this cast throws
        // ClassCastException.
        Any storedval = (Any)(getReference(objRef, slotNum));
        // An empty slot yields null directly, matching setSerializable, which stores null as a
        // null reference.
        if (storedval == null)
        {
            return null;
        }
        return Any.deserializeAny(storedval);
    }

    /**
     * Stores null as a plain null reference, and stores any other value as its serialized form
     * wrapped in an Any.
     */
    public static void setSerializable(Object val, byte [] objRef, long slotNum)
    {
        if (val == null) {
            setReference(null, objRef, slotNum);
        } else {
            setReference(new Any(Any.serializeObject(val)), objRef, slotNum);
        }
    }

    /**
     * Array counterpart of getSerializable: the element at coords is cast to Any and passed to
     * Any.deserializeAny.
     */
    public static Object getSerializableArray(byte [] objref, long slotNum, int [] coords, int pos)
    {
        Object obj = getReferenceArray(objref, slotNum, coords, pos);
        return Any.deserializeAny((Any)obj);
    }

    /**
     * Each value is serialized and wrapped in a new Any before it is stored as an array element,
     * so getSerializableArray can deserialize it.
     */
    public static void setSerializableArray(byte [] objref, long slotNum, int [] coords, int pos, Object val)
    {
        setReferenceArray(objref, slotNum, coords, pos, new Any(Any.serializeObject(val)));
    }

    // Static method to get an object from a reference map.
    public static Object getByRefMap(Object container, ConcurrentMap<Object, Reference> map)
    {
        // Note the argument order: Reference.getReference takes the map first and the container
        // second, the reverse of this method's parameters.
        return Reference.getReference(map, container);
    }

    // Static method to set an object in a reference map.
    public static void setByRefMap(Object container, Object val, ConcurrentMap<Object, Reference> map)
    {
        // Forwards in map, container, value order to Reference.setReference.
        Reference.setReference(map, container, val);
    }

    // Static method to register new reference map.
    public static void registerFieldMap(ConcurrentMap<Object, Reference> fieldMap)
    {
        Reference.registerFieldMap(fieldMap);
    }

    // Field accessors by field name

    // Gets a field value from an object
    static Object getObject(Object obj, String fieldName)
    {
        // The descriptor supplies the field list whose order defines the slot numbers.
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        byte[] objRef = ManagedObject.getObjectReference(obj);

        // A slot number is the field's position in m_fields; for example, with fields [a, b, c]
        // and fieldName "c", the loop leaves slotIndex at 2.
        int slotIndex = 0;
        TypeDescriptor.FieldDescriptor slot = null;
        for (TypeDescriptor.FieldDescriptor fd : td.m_fields) {
            if (fd.m_name.equals(fieldName)) {
                slot = fd;
                break;
            }
            slotIndex++;
        }
        // If no field matches and assertions are disabled, slot stays null and the switch below
        // throws NullPointerException.
        assert slot != null;

        // Map the field's type id to the matching boxed getter
        switch (slot.m_typeId) {
            case TypeDescriptor.DSE_TYPEID_INT16:
                return getShortRef(objRef, slotIndex);

            case TypeDescriptor.DSE_TYPEID_INT32:
                return getIntegerRef(objRef, slotIndex);

            case TypeDescriptor.DSE_TYPEID_INT64:
                return getLongRef(objRef, slotIndex);

            case TypeDescriptor.DSE_TYPEID_FLOAT:
                return getFloatRef(objRef, slotIndex);

            case TypeDescriptor.DSE_TYPEID_DOUBLE:
                return getDoubleRef(objRef, slotIndex);

            case TypeDescriptor.DSE_TYPEID_BOOLEAN:
                return getBooleanRef(objRef, slotIndex);

            // CHAR and OCTET fields are both read as Byte, so a CHAR field comes back as a Byte
            // and not a Character; only WCHAR yields a Character.
            case TypeDescriptor.DSE_TYPEID_CHAR:
            case TypeDescriptor.DSE_TYPEID_OCTET:
                return getByteRef(objRef, slotIndex);

            case TypeDescriptor.DSE_TYPEID_WCHAR:
                return getCharacterRef(objRef, slotIndex);

            // Any other type id is read as a plain object reference.
            default:
                return getReference(objRef, slotIndex);
        }
    }

    // Sets a field value in an object
    static void setObject(Object obj, String fieldName, Object v)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        byte [] objRef = ManagedObject.getObjectReference(obj);
        // getSlotIndex is used here, whereas getObject finds the index with its own scan of
        // m_fields.
        int slotIndex = td.getSlotIndex(fieldName);

        // The instanceof checks test final wrapper classes, so at most one branch matches and
        // their order does not change the result.
        if (v instanceof Integer) {
            setInteger(((Integer)v).intValue(), objRef, slotIndex);
        } else if (v instanceof Long) {
            setLong(((Long)v).longValue(), objRef, slotIndex);
        } else if (v instanceof Short) {
            setShort(((Short)v).shortValue(), objRef, slotIndex);
        } else if (v instanceof Character) {
            setChar(((Character)v).charValue(), objRef, slotIndex);
        } else if (v instanceof Float) {
            setFloat(((Float)v).floatValue(), objRef, slotIndex);
        } else if (v instanceof Double) {
            setDouble(((Double)v).doubleValue(), objRef, slotIndex);
        } else if (v instanceof Boolean) {
            setBoolean(((Boolean)v).booleanValue(), objRef, slotIndex);
        } else if (v instanceof Byte) {
            setByte(((Byte)v).byteValue(), objRef, slotIndex);
        } else {
            setReference(v, objRef, slotIndex);
        }
    }

    // Typed field accessors, looking up the slot by field name

    static boolean getBoolean(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        // The int slot index widens to the long slotNum parameter of the native getter.
        Boolean b = getBooleanRef(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
        return b.booleanValue();
    }

    static void setBoolean(Object obj, String fieldName, boolean b)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setBoolean(b, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    /**
     * Reads through the boxed getByteRef, so a CHAR field, which getObject also reads as Byte, can
     * be fetched here too.
     */
    static byte getByte(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        Byte v = getByteRef(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
        return v.byteValue();
    }

    static void setByte(Object obj, String fieldName, byte b)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setByte(b, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static char getChar(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        Character v = getCharacterRef(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
        return v.charValue();
    }

    static void setChar(Object obj, String fieldName, char c)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setChar(c, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    /**
     * Uses the primitive native getter, so unlike getBoolean no unboxing takes place; float, int
     * and long accessors work the same way.
     */
    static double getDouble(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        return getDouble(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static void setDouble(Object obj, String fieldName, double d)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setDouble(d, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static float getFloat(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        return getFloat(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static void setFloat(Object obj, String fieldName, float f)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setFloat(f, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static int getInt(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        return getInteger(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    /**
     * Name-based setters resolve the descriptor and slot on every call and then delegate to the
     * primitive native setter of the matching type.
     */
    static void setInt(Object obj, String fieldName, int i)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setInteger(i, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static long getLong(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        return getLong(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static void setLong(Object obj, String fieldName, long l)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setLong(l, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    static short getShort(Object obj, String fieldName)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        Short v = getShortRef(ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
        return v.shortValue();
    }

    static void setShort(Object obj, String fieldName, short s)
    {
        TypeDescriptor td = TypeDescriptor.getDescriptor(obj);
        setShort(s, ManagedObject.getObjectReference(obj), td.getSlotIndex(fieldName));
    }

    /**
     * Retrieves the extent of an object type.  The extent is the set of
     * all objects of that type.
     * @param typeName Type being queried for extent.  This must be fully
     * qualified.
     * @param queryScope Scope of the query
     * @param objectLock Lock mode to get the objects in
     * @return ManagedObject instances of the named type.
     * @exception IllegalArgumentException thrown if the query scope's node list is invalid
     */
    public static Iterable<ManagedObject> extent(String typeName, QueryScope queryScope, LockMode objectLock)
        throws IllegalArgumentException, ResourceUnavailableException
    {
        // If this isn't a distributed query then we don't need to go fetch any remote objects.
        if (queryScope.getScope() != QueryScope.Scope.LOCAL) {
            // Only CLUSTER and USER scopes reach this point; a LOCAL scope skips straight to
            // building the local Extent.
            ManagedObject.initializeDistributedQuery();

            // For USER scope, throws IllegalArgumentException when the node set is empty or
            // contains an empty name, and ResourceUnavailableException when the audit mode needs
            // distributed query processing that is absent. Non-USER scopes pass without checks.
            queryScope.audit();
            // Still null after initialization means remote loading is silently skipped, which can
            // happen for CLUSTER scope or USER scope with AUDIT_NODE_LIST.
            if (ManagedObject.m_distributedQuery != null) {
                TypeDescriptor td = TypeDescriptor.getDescriptor(typeName);
                // The distributed query identifies the type by its domain id and type id from the
                // descriptor, and it receives the lock mode converted by KeyQuery.mapObjectLock.
                ManagedObject.m_distributedQuery.loadObjectExtent(queryScope,td.m_domainId, td.m_typeId, KeyQuery.mapObjectLock(objectLock));
            }
        }
        // The same Extent is built for every scope; any remote loading above happens before it is
        // created.
        return new ManagedObject.Extent<ManagedObject>(typeName, objectLock);
    }
}
