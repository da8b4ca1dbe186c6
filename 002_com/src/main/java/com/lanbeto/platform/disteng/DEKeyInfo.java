package com.lanbeto.platform.disteng;

/**
 * Parameters used for building a key to query distributed objects.
 * The DEKeyInfo object is for internal use only and should not
 * be modified through the public interface.
 */
public class DEKeyInfo {
    /**
     * Raw data representing a key field or set of fields.
     */
    public byte[]   keyData;

    /**
     * Indicates how much of the key is valid in keyData.
     * For key data with a first key field of string, this
     * depth includes the terminating nul character.
     */
    public int      keyDepth;

    /**
     * Relational Operator Type:
     * <ul>
     * <li>0 - equal to (ROP_EQ)
     * <li>1 - not equal to (ROP_NE)
     * <li>2 - less than (ROP_LT)
     * <li>3 - less than or equal to (ROP_LE)
     * <li>4 - greater than (ROP_GT)
     * <li>5 - greater than or equal to (ROP_GE)
     * </ul>
     */
    public int      rop;
}
