package com.lanbeto.platform.property;

/**
 * The result of a call to a property API.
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
        return Status.class.getEnumConstants()[ordinal];
    }
}
