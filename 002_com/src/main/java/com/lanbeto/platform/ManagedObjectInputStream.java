package com.lanbeto.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.util.HashMap;
import java.util.Map;

/**
 * ManagedObjectInputStream is resposible for deserializing Managed Java objects. Managed objects can only
 * be serialized and deserialized to things that have a ComponentID. There are two common use cases
 * 1. A Managed object needs to be communicated to a remote Java process for processing and then fanned
 *    back out to SM_Object in other SMDomains
 * 2. A Managed object needs to be passed to Swarm17 where the object is used as committed data.
 *    This case allows Managed Java objects to be stored in the Swarm HTTP session. When all sessions
 *    exist on the same Swarm it allows Java to hold co-equal status with Swarm while promoting
 *    session fail-over in case other Swarm servers fail.
 */
public class ManagedObjectInputStream extends ObjectInputStream
{
    /**
     * This constructor creates a ManagedObjectInputStream which can be used to deserialize an
     * object from an input stream
     *
     * @see    ManagedObjectOutputStream
     *
     * @param desc    The ManagedObjectStreamClass for the object
     * @param in      The InputStream to deserialize from
     * @throws IOException
     */
    ManagedObjectInputStream(ManagedObjectStreamClass desc, InputStream in) throws IOException
    {
        super(in);
        // Without this, resolveObject is never called and ManagedObjectReference placeholders
        // would reach the caller unconverted.
        enableResolveObject(true);
        m_desc = desc;
    }

    protected Object resolveObject(Object obj) throws IOException
    {
        if (obj instanceof ManagedObjectReference)
        {
            ManagedObjectReference ref = (ManagedObjectReference)obj;
            // Reference bytes written by the sender are reattached to the managed object they
            // identify.
            return Any._attachObject(ref.m_ref);
        }
        else
        {
            return obj;
        }
    }

    /**
     * Each call reads every declared stream field from the stream right away, so a second call
     * consumes the next set of values.
     */
    public GetField readFields() throws IOException, ClassNotFoundException
    {
        return new ManagedGetField();
    }

    private class ManagedGetField extends ObjectInputStream.GetField
    {
        ManagedGetField() throws IOException, ClassNotFoundException
        {
            loadFields();
        }

        public boolean defaulted(String name)
        {
            // Every declared field is read eagerly, so none is ever reported as defaulted.
            return false;
        }

        public boolean get(String name, boolean val)
        {
            // The val default is ignored. An absent name gives null, which badField reports
            // instead of returning val.
            Object o = m_map.get(name);
            if (!(o instanceof Boolean))
            {
                badField(name, o, "boolean");
            }
            return ((Boolean)o).booleanValue();
        }

        public byte get(String name, byte val)
        {
            Object o = m_map.get(name);
            if (!(o instanceof Byte))
            {
                badField(name, o, "byte");
            }
            return ((Byte)o).byteValue();
        }

        public char get(String name, char val)
        {
            Object o = m_map.get(name);
            if (!(o instanceof Character))
            {
                badField(name, o, "char");
            }
            return ((Character)o).charValue();
        }

        public double get(String name, double val)
        {
            Object o = m_map.get(name);
            if (!(o instanceof Double))
            {
                badField(name, o, "double");
            }
            return ((Double)o).doubleValue();
        }

        public float get(String name, float val)
        {
            Object o = m_map.get(name);
            if (!(o instanceof Float))
            {
                badField(name, o, "float");
            }
            return ((Float)o).floatValue();
        }

        public int get(String name, int val)
        {
            Object o = m_map.get(name);
            if (!(o instanceof Integer))
            {
                badField(name, o, "int");
            }
            return ((Integer)o).intValue();
        }

        public long get(String name, long val)
        {
            Object o = m_map.get(name);
            if (!(o instanceof Long))
            {
                badField(name, o, "long");
            }
            return ((Long)o).longValue();
        }

        public Object get(String name, Object val)
        {
            // There is no name or type check here. An absent name simply yields null.
            return m_map.get(name);
        }

        public short get(String name, short val)
        {
            Object o = m_map.get(name);
            if (!(o instanceof Short))
            {
                badField(name, o, "short");
            }
            return ((Short)o).shortValue();
        }

        public ObjectStreamClass getObjectStreamClass()
        {
            throw new UnsupportedOperationException();
        }

        private void loadFields() throws IOException, ClassNotFoundException
        {
            // Fields are read in m_streamFields order. This must match the order writeFields used
            // on the output side, or values are read as the wrong types.
            ObjectStreamField[] fields = m_desc.m_streamFields;

            // Save away each field
            for (int i = 0; i < fields.length; i++)
            {
                loadField(fields[i]);
            }
        }

        private void loadField(ObjectStreamField field) throws IOException, ClassNotFoundException
        {
            // Type codes follow the JVM descriptor letters, where J is long and Z is boolean.
            switch (field.getTypeCode())
            {
                case 'B':
                    m_map.put(field.getName(), new Byte(readByte()));
                    break;

                case 'C':
                    m_map.put(field.getName(), new Character(readChar()));
                    break;

                case 'D':
                    m_map.put(field.getName(), new Double(readDouble()));
                    break;

                case 'F':
                    m_map.put(field.getName(), new Float(readFloat()));
                    break;

                case 'I':
                    m_map.put(field.getName(), new Integer(readInt()));
                    break;

                case 'J':
                    m_map.put(field.getName(), new Long(readLong()));
                    break;

                case 'L':
                case '[':
                    // Going through readObject lets nested managed references pass through
                    // resolveObject.
                    m_map.put(field.getName(), readObject());
                    break;

                case 'S':
                    m_map.put(field.getName(), new Short(readShort()));
                    break;

                case 'Z':
                    m_map.put(field.getName(), new Boolean(readBoolean()));
                    break;

                default:
                    // An unknown type code reads nothing from the stream.
                    assert false;
                    break;
            }
        }

        private void badField(String name, Object o, String type)
        {
            // Null means the name was never loaded. Non-null means the stored type does not match
            // the requested one.
            if (o == null)
            {
                throw new IllegalArgumentException("Field " + name +
                    " is not a valid object field");
            }
            else
            {
                throw new IllegalArgumentException("Cannot convert field " + name +
                    " containing type " + o.getClass().getName() + " to a " + type);
            }
        }

        private Map<String, Object> m_map = new HashMap<String, Object>();
    }

    /**
     * Returns the ManagedObjectStreamClass for the object being deserialized
     *
     * @return ManagedObjectStreamClass
     */
    public ManagedObjectStreamClass getStreamClass()
    {
        return m_desc;
    }

    private ManagedObjectStreamClass m_desc;

}
