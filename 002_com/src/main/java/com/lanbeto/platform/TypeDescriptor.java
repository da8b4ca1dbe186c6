package com.lanbeto.platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entity type descriptor information.
 */

public final class TypeDescriptor {

    /**
     * Returns TypeDescriptor corresponding to a fully qualified class name.
     *
     * @param className a fully qualified class name
     * @return TypeDescriptor associated with the requested class name
     * @throws DataError - if the class does not represent a managed Java object
     */
    public static TypeDescriptor getDescriptor(String className) {
	// Descriptors are cached by class name. A failed load throws before put, so unsupported names
	// are never cached.
	TypeDescriptor td = m_map.get(className);
	if (td == null) {
	    td = new TypeDescriptor(className);
	    m_map.put(className, td);
	}
	return td;
    }
    /**
     * Returns TypeDescriptor corresponding to a class.
     *
     * @param klass a class representing a managed Java object
     * @return TypeDescriptor associated with the requested class
     * @throws DataError - if the class does not represent a managed Java object
     */
    static TypeDescriptor getDescriptor(Class<?> klass) {
	return getDescriptor(klass.getName());
    }
    /**
     * Returns TypeDescriptor corresponding to the class of an object.
     *
     * @param obj A managed Java object
     * @return TypeDescriptor associated with the requested class
     * @throws DataError - if the class does not represent a managed Java object
     */
    static TypeDescriptor getDescriptor(Object obj) {
	return getDescriptor(obj.getClass());
    }
    /**
     * Returns TypeDescriptor corresponding to a domainId:typeId pair
     *
     * @param domainId a key domain id
     * @param typeId a key type id
     * @return TypeDescriptor associated with the request type id
     */
    static TypeDescriptor getDescriptor(int domainId, int typeId) {
	// Key form is "domainId:typeId", e.g. domain 1 and type 21 give "1:21". These keys share one
	// map with class-name keys.
	String k = Integer.toString(domainId) + ":" + Integer.toString(typeId);
	TypeDescriptor td = m_map.get(k);
	if (td == null) {
	    td = new TypeDescriptor(domainId, typeId);
	    m_map.put(k, td);
	}
	return td;
    }

    /**
     * Returns TypeDescriptor loaded from a type descriptor offset
     *
     * @param offset the offset of the type descriptor
     * @return TypeDescriptor associated with the offset
     */
    static TypeDescriptor getDescriptor(long offset) {
        // Offset lookups are not cached, and each call loads a new descriptor.
        return new TypeDescriptor(offset);
    }

    private TypeDescriptor(String className) {
        m_className = className;
        m_fields = new ArrayList<FieldDescriptor>();
        // The native loader reports an unknown class by returning false, which becomes DataError.
        if (!_loadDescriptorByName(this))
            throw new DataError("Unsupported class " + m_className);
    }

    private TypeDescriptor(int domainId, int typeId) {
        m_domainId = domainId;
        m_typeId = typeId;
        m_fields = new ArrayList<FieldDescriptor>();
        // Unlike the by-name load, this result is not checked.
        _loadDescriptorByType(this);
    }

    private TypeDescriptor(long offset) {
        m_fields = new ArrayList<FieldDescriptor>();
        _loadDescriptorByOffset(offset, this);
    }

    /**
     * DSE Type ID information for a persistent field or
     * element of an array or collection type.
     */
    static class FieldDescriptor {

	final String m_name;
	final int m_domainId;
	final int m_typeId;
	final int m_maxLength;

	FieldDescriptor(String name, int domainId, int typeId, int maxLength) {
	    m_name = name;
	    m_domainId = domainId;
	    m_typeId = typeId;
	    m_maxLength = maxLength;
	}
        
    }

    private static Map<String, TypeDescriptor> m_map = new ConcurrentHashMap<String, TypeDescriptor>();

    String m_className;
    int m_domainId;
    int m_typeId;
    int m_species;
    long m_serialVersionUID;
    ArrayList<FieldDescriptor> m_fields;

    static final int DSE_DOMID_NONE = 0;
    static final int DSE_DOMID_SYS = 1;	
	static final int DSE_TYPEID_NONE = 0;	
	static final int DSE_TYPEID_INT16 = 20;	
	static final int DSE_TYPEID_INT32 = 21;	
	static final int DSE_TYPEID_INT64 = 22;	
	static final int DSE_TYPEID_UINT16 = 23;	
	static final int DSE_TYPEID_UINT32 = 24;	
	static final int DSE_TYPEID_UINT64 = 25;	
	static final int DSE_TYPEID_FLOAT = 26;	
	static final int DSE_TYPEID_DOUBLE = 27;	
	static final int DSE_TYPEID_BOOLEAN = 28;	
	static final int DSE_TYPEID_CHAR = 29;	
	static final int DSE_TYPEID_OCTET = 30;	
	static final int DSE_TYPEID_DATETIME = 33;	
	static final int DSE_TYPEID_BYTES = 34;	
	static final int DSE_TYPEID_WCHAR = 41;	
    static final int DSE_TYPEID_OBJREF = 62;

    static final int OS_TYPEID_ANY = 216;
    static final int OS_TYPEID_ARRAY = 217;
    static final int OS_TYPEID_STRING = 236;

    static final int SpeciesStruct = 1;
    static final int SpeciesSequence = 3;
    static final int SpeciesArray = 4;
    static final int SpeciesUnion = 5;
    static final int SpeciesEntity = 6;
    static final int SpeciesExtentlessEntity = 7;
    static final int SpeciesEnum = 9;
    static final int SpeciesSerializable = 20;

    /**
     * System-domain ids map to Java classes. Unsigned ids map to the signed primitive of the same
     * width, so UINT32 gives int; CHAR and OCTET give byte. OBJREF gives null. NONE, BYTES and
     * every other domain fall through to a descriptor lookup.
     */
    static Class<?> forName(FieldDescriptor fd) throws ClassNotFoundException {
        if (fd.m_domainId == DSE_DOMID_SYS) {
            switch(fd.m_typeId) {
                case DSE_TYPEID_NONE:
                    break;
                case DSE_TYPEID_INT16:
                case DSE_TYPEID_UINT16:
                    return Short.TYPE;
                case DSE_TYPEID_INT32:
                case DSE_TYPEID_UINT32:
                    return Integer.TYPE;
                case DSE_TYPEID_INT64:
                case DSE_TYPEID_UINT64:
                    return Long.TYPE;
                case DSE_TYPEID_FLOAT:
                    return Float.TYPE;
                case DSE_TYPEID_DOUBLE:
                    return Double.TYPE;
                case DSE_TYPEID_BOOLEAN:
                    return Boolean.TYPE;
                case DSE_TYPEID_CHAR:
                case DSE_TYPEID_OCTET:
                    return Byte.TYPE;
                case DSE_TYPEID_DATETIME:
                    return Class.forName("java.util.Date");
                case DSE_TYPEID_WCHAR:
                    return Character.TYPE;
                case DSE_TYPEID_BYTES:
                    break;
                case DSE_TYPEID_OBJREF:
                    return null;
                case OS_TYPEID_ANY:
                    return Class.forName("com.lanbeto.platform.Any");
                case OS_TYPEID_STRING:                    
                    return Class.forName("java.lang.String");
                }
        }

        TypeDescriptor td = TypeDescriptor.getDescriptor(fd.m_domainId, fd.m_typeId);
        // Stored names use '/' separators, e.g. "a/b/C" becomes "a.b.C".
        return Class.forName(td.m_className.replaceAll("/", "."));
    }
    
    /**
     * Given a slot name, returns the index of the slot.
     *
     * @param name name of slot whose index is desired
     * @return index of the slot (0 origin)
     * @throws NoSuchFieldError if there is no slot with the given name
     */
    public int getSlotIndex(String name) throws NoSuchFieldError {
        // A linear scan. The index is the position in m_fields, and the first match wins when
        // names repeat.
        int count = 0;
        for (FieldDescriptor fd : m_fields) {
            if (fd.m_name.equals(name))
                return count;
            ++count;
        }
        throw new NoSuchFieldError(name);
    }
    
    /**
     * Returns the type of the specified slot
     *
     * @param slotIndex slot index (0 origin) whose type is desired
     * @return class representing the type of the specified slot
     */
    public Class<?> getSlotClass(int slotIndex) {
        // Null means either an unloadable class or an object-reference slot. An index out of range
        // throws from ArrayList.
        try {
            return forName(m_fields.get(slotIndex));
        } catch(ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Byte maps to CHAR, matching forName, which maps CHAR back to byte. Date subclasses also map
     * to DATETIME. Unrecognised objects leave 0, which the assert catches.
     */
    static int getTypeId(Object obj) {
	int typeId = DSE_TYPEID_NONE;
	if (obj instanceof Integer) {
	    typeId = DSE_TYPEID_INT32;
	} else if (obj instanceof Long) {
	    typeId = DSE_TYPEID_INT64;
	} else if (obj instanceof String) {
	    typeId = OS_TYPEID_STRING;
	} else if (obj instanceof Short) {
	    typeId = DSE_TYPEID_INT16;
	} else if (obj instanceof Character) {
	    typeId = DSE_TYPEID_WCHAR;
	} else if (obj instanceof Float) {
	    typeId = DSE_TYPEID_FLOAT;
	} else if (obj instanceof Double) {
	    typeId = DSE_TYPEID_DOUBLE;
	} else if (obj instanceof Date) {
	    typeId = DSE_TYPEID_DATETIME;
	} else if (obj instanceof Boolean) {
	    typeId = DSE_TYPEID_BOOLEAN;
	} else if (obj instanceof Byte) {
	    typeId = DSE_TYPEID_CHAR;
	} else if (ManagedObject.isManaged(obj)) {
	    typeId = DSE_TYPEID_OBJREF;
	}
	assert(typeId != DSE_TYPEID_NONE);
	return typeId;
    }

    /**
     * Only entity and extentless-entity species count as managed.
     */
    static boolean isManagedType(int domainId, int typeId) {
	int species = _getSpecies(domainId, typeId);
        if (species == SpeciesEntity
            || species == SpeciesExtentlessEntity) {
            return true;
	}
	return false;
    }

    /*
     * The objref size for a managed object
     */
    static final int ReferenceSize = 24;

    static int value_to_ordinal(int domainId, int typeId, int value) {
	return _value_to_ordinal(domainId, typeId, value);
    }

    /**
     * The runtime class name is used, so a subclass is looked up under its own name.
     */
    static int ordinal_to_value(Object obj, int ordinal) {
	return _ordinal_to_value(obj.getClass().getName(), ordinal);
    }

    private static native boolean _loadDescriptorByName(TypeDescriptor descriptor);
    private static native void _loadDescriptorByType(TypeDescriptor descriptor);
    private static native void _loadDescriptorByOffset(long offset, TypeDescriptor descriptor);
    private static native int _getSpecies(int domainId, int typeId);
    private static native int _value_to_ordinal(int domainId, int typeId, int value);
    private static native int _ordinal_to_value(String clazz, int ordinal);
}
