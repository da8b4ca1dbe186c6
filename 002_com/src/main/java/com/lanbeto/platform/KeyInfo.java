package com.lanbeto.platform;

/**
 * The KeyInfo class provides information suitable
 * for constructing query keys.
 */

public class KeyInfo extends KeyBuffer
{
    /**
     * Returns the read operation flags.
     *
     * @return the read operation flags
     */
    public int getROP()
    {
        return m_rop;
    }

    /**
     * Return the depth in "key" terms that this instance of the
     * class refers to.
     *
     * @return The depth in "key" terms that this instance of the
     *      class refers to.
     */
    public int getKeyDepth()
    {
        return m_keyDepth;
    }

    /**
     * Return the data for the key.
     * @return Current key data
     */
    public byte[] getKeyData()
    {
        return array();
    }

    /**
     * With no arguments, the read operation flags default to 1. Both constructors start the key
     * depth at 1.
     */
    KeyInfo()
    {
        m_rop = 1;
        m_keyDepth = 1;
    }

    /**
     * Only the read operation flags come from the caller; the key depth still starts at 1.
     */
    KeyInfo(int rop)
    {
        m_rop = rop;
        m_keyDepth = 1;
    }

    /**
     * Appends obj to the key data held by the KeyBuffer base class.
     */
    void addKeyData(Object obj)
    {
        addData(obj);
    }

    int m_rop;
    int m_keyDepth;
}
