package com.lanbeto.platform.swbuiltin;

/**
 * The result of a call to an administration API.
 */
public enum Status
{
    /** Operation succeeded */
    Pass,

    /** Operation failed */
    Fail
    ;

    /** Return the Status from an ordinal value, which should be
     * interpretted as an opaque bit of data */
    private static Status from_ordinal(int ordinal)
    {
        // An ordinal other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return Status.class.getEnumConstants()[ordinal];
    }
}
