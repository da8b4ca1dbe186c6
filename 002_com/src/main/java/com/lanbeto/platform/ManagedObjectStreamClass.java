package com.lanbeto.platform;

import java.io.IOException;
import java.io.ObjectStreamField;

/**
 * ManagedObjectStream class is responsible for providing classes access to the streamed
 * fields contained in a Managed Java Object. The fields are designated to be streamed
 * using the Serializable and aspn.Stream annotations. These serialized fields are then used
 * to push information to remote Java processes or Swarm HTTP session in a Swarm17 server.
 */
public final class ManagedObjectStreamClass
{
    public ObjectStreamField getField(String name)
    {
        for (int i = 0; i < m_streamFields.length; i++)
        {
            if (m_streamFields[i].getName().equals(name))
            {
                return m_streamFields[i];
            }
        }
        // Returns null for an unknown name.
        return null;
    }

    public ObjectStreamField[] getFields()
    {
        // This returns the internal array, so changes made by the caller affect this descriptor
        // and both streams that use it.
        return m_streamFields;
    }

    public String getName()
    {
        return m_td.m_className;
    }

    public long getSerialVersionUID()
    {
        return m_td.m_serialVersionUID;
    }


    ManagedObjectStreamClass(long offset) throws IOException
    {
        m_td = TypeDescriptor.getDescriptor(offset);
        // Takes all fields of the type.
        loadStreamFields(m_td.m_fields.size());
    }

    ManagedObjectStreamClass(int domainId, int typeId) throws IOException
    {
        m_td = TypeDescriptor.getDescriptor(domainId, typeId);
        loadStreamFields(m_td.m_fields.size());
    }

    ManagedObjectStreamClass(int domainId, int typeId, int numFields) throws IOException
    {
        m_td = TypeDescriptor.getDescriptor(domainId, typeId);
        // Takes only the first numFields descriptor fields. If numFields exceeds the field count,
        // the trailing slots stay null.
        loadStreamFields(numFields);
    }

    private void loadStreamFields(int numFields) throws IOException
    {
        int idx = 0;
        m_streamFields = new ObjectStreamField[numFields];
        try
        {
            for (TypeDescriptor.FieldDescriptor fd : m_td.m_fields)
            {
                // Stops once the array is full, so a smaller numFields yields a prefix of the
                // fields in descriptor order.
                if (idx == m_streamFields.length)
                {
                    break;
                }
                TypeDescriptor.forName(fd);
                m_streamFields[idx] = new ObjectStreamField(fd.m_name, TypeDescriptor.forName(fd));
                ++idx;
            }
        }
        catch (ClassNotFoundException ex)
        {
            // ClassNotFoundException is converted to IOException to fit the declared signature.
            throw new IOException(ex);
        }
    }

    ObjectStreamField[] m_streamFields;
    TypeDescriptor m_td;
}
