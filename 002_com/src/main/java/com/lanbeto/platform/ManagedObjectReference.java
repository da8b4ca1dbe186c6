package com.lanbeto.platform;

import java.io.Serializable;

/**
 * ManagedObjectReference extends Serializable and provides a concrete implementation class of
 * Serializable.  This class is used by ManagedObject to serialize Managed Java objects.
 */

class ManagedObjectReference implements Serializable
{

    /**
     * Constructor for ManagedObjectReference
     *
     * @param ref    a byte array containing the object reference
     */
    ManagedObjectReference(byte[] ref)
    {
        m_ref = ref;
    }

    /**
     * Raw reference bytes. The input stream passes them to Any._attachObject to recover the
     * object.
     */
    byte[] m_ref;
    public static final long serialVersionUID = 1L;
}
