package com.lanbeto.platform.security.kssl;

/**
 * The result of a call to a KSSL API.
 */
public enum Status
{
    /** Operation succeeded */
    Ok,

    /** Operation failed */
    Failure
    ;

    /** Return the Status from an ordinal value, which should be
     * interpretted as an opaque bit of data */
    private static Status from_ordinal(int ordinal)
    {
        // An ordinal other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        return Status.class.getEnumConstants()[ordinal];
    }
}
