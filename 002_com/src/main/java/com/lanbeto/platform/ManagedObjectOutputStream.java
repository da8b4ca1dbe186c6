package com.lanbeto.platform;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * ManagedObjectOutputStream is responsible for serializing Managed Java objects. Managed objects can only
 * be serialized and deserialized to things that have a ComponentID. There are two common use cases
 * 1. A Managed object needs to be communicated to a remote Java process for processing and then fanned
 *    back out to SM_Object in other SMDomains
 * 2. A Managed object needs to be passed to Swarm17 where the object is used as committed data.
 *    This case allows Managed Java objects to be stored in the Swarm HTTP session. When all sessions
 *    exist on the same Swarm it allows Java to hold co-equal status with Swarm while promoting
 *    session fail-over in case other Swarm servers fail.
 */
class ManagedObjectOutputStream extends ObjectOutputStream
{
    /**
     * This constructor creates a ManagedObjectOutputStream which can be used to serialize a
     * Managed Java object to an output stream
     *
     * @see    ManagedObjectInputStream
     *
     * @param classDesc    The ManagedObjectStreamClass for the object
     * @param out          The OutputStream to serialize to
     * @throws IOException
     */
    ManagedObjectOutputStream(ManagedObjectStreamClass classDesc, OutputStream out) throws IOException
    {
        super(out);
        // Without this, replaceObject is never called and managed objects would be serialized by
        // value.
        enableReplaceObject(true);
        m_desc = classDesc;
        m_putFields = null;
    }

    protected Object replaceObject(Object obj) throws IOException
    {
        // A managed object is not written by value. The value of its generated $m_objectReference
        // field is written in its place, wrapped in the ManagedObjectReference that
        // ManagedObjectInputStream.resolveObject re-attaches.
        if (ManagedObject.isManaged(obj))
        {

            Object ret = null;
            Class<?> c = obj.getClass();
            try
            {
                // The field is generated on the topmost managed class, and getDeclaredField
                // searches only the class it is called on.
                while (ManagedObject.isManagedClass(c.getSuperclass()))
                {
                    c = c.getSuperclass();
                }
                Field field = c.getDeclaredField("$m_objectReference");
                field.setAccessible(true);
                ret = field.get(obj);
            }
            catch (NoSuchFieldException ex)
            {
                // Reflection failures become IOException and abort the serialization.
                throw new IOException(ex);
            }
            catch (IllegalAccessException ex)
            {
                throw new IOException(ex);
            }
            return (new ManagedObjectReference((byte[]) ret));
        }
        else
        {
            return obj;
        }
    }

    public PutField putFields() throws IOException
    {
        // Each call starts an empty map, discarding values from earlier put calls.
        m_putFields = new ManagedPutField();
        return m_putFields;
    }

    public void writeFields() throws IOException
    {
        if (m_putFields == null)
        {
            throw new IOException("putFields not called\n");
        }
        m_putFields.writeFields();
    }

    private class ManagedPutField extends ObjectOutputStream.PutField
    {

        public void put(String name, boolean val)
        {
            // Name and exact type are checked against m_desc at put time, so a mismatch throws at
            // once rather than at write time.
            checkField(name, boolean.class);
            m_map.put(name, val);
        }

        public void put(String name, byte val)
        {
            checkField(name, byte.class);
            m_map.put(name, val);
        }

        public void put(String name, char val)
        {
            checkField(name, char.class);
            m_map.put(name, val);
        }

        public void put(String name, double val)
        {
            checkField(name, double.class);
            m_map.put(name, val);
        }

        public void put(String name, float val)
        {
            checkField(name, float.class);
            m_map.put(name, val);
        }

        public void put(String name, int val)
        {
            checkField(name, int.class);
            m_map.put(name, val);
        }

        public void put(String name, long val)
        {
            checkField(name, long.class);
            m_map.put(name, val);
        }

        public void put(String name, Object val)
        {
            // Object values are checked by runtime class, which must be assignable to the declared
            // field type; null is accepted for any object field.
            checkField(name, val == null ? null : val.getClass());
            m_map.put(name, val);
        }

        public void put(String name, short val)
        {
            checkField(name, short.class);
            m_map.put(name, val);
        }

        public void write(ObjectOutput out)
        {
            throw new UnsupportedOperationException();
        }

        void writeFields() throws IOException
        {
            // Fields are written in m_streamFields order, matching the order readFields reads them
            // on the input side.
            ObjectStreamField[] fields = m_desc.m_streamFields;

            // Save away each field
            for (int i = 0; i < fields.length; i++)
            {
                writeField(fields[i]);
            }
        }

        private void writeField(ObjectStreamField field) throws IOException
        {
            // A field that was never put is written as zero, false or null.
            Object o = m_map.get(field.getName());
            switch (field.getTypeCode())
            {
                case 'B':
                    writeByte(o == null ? 0 : ((Byte)o).byteValue());
                    break;

                case 'C':
                    writeChar(o == null ? 0 : ((Character)o).charValue());
                    break;

                case 'D':
                    writeDouble(o == null ? 0 : ((Double)o).doubleValue());
                    break;

                case 'F':
                    writeFloat(o == null ? 0 : ((Float)o).floatValue());
                    break;

                case 'I':
                    writeInt(o == null ? 0 : ((Integer)o).intValue());
                    break;

                case 'J':
                    writeLong(o == null ? 0 : ((Long)o).longValue());
                    break;

                case 'L':
                case '[':
                    // Going through writeObject lets managed objects inside the field be replaced
                    // by their references.
                    writeObject(o);
                    break;

                case 'S':
                    writeShort(o == null ? 0 : ((Short)o).shortValue());
                    break;

                case 'Z':
                    writeBoolean(o == null ? false : ((Boolean)o).booleanValue());
                    break;

                default:
                    assert false;
                    break;
            }
        }

        private void checkField(String name, Class<?> cls)
        {
            ObjectStreamField[] fields = m_desc.m_streamFields;

            for (int i = 0; i < fields.length; i++)
            {
                if (fields[i].getName().equals(name))
                {
                    // Types are compared by name, so boolean.class only matches a field declared
                    // as primitive boolean.
                    if (cls == null ? !fields[i].isPrimitive() :
                        (fields[i].getType().getName().equals(cls.getName()) ||
                         (!fields[i].isPrimitive() && fields[i].getType().isAssignableFrom(cls))))
                    {
                        return;
                    }
                    else
                    {
                        throw new IllegalArgumentException("Cannot convert field " + name +
                            " containing type " + fields[i].getType().getName() + " to a " +
                            (cls == null ? "null" : cls.getName()));
                    }
                }
            }
            throw new IllegalArgumentException("Field " + name +
                " is not a valid object field");
        }

        private Map<String, Object> m_map = new HashMap<String, Object>();
    }

    private ManagedObjectStreamClass m_desc;
    private ManagedPutField m_putFields;
}
