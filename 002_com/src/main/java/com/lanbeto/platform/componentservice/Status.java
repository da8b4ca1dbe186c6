package com.lanbeto.platform.componentservice;

/**
 * Installation operation status description.
 */
public enum Status
{
    /**
     * The operation was successful
     */
    Pass, 

    /**
     * The operation failed
     */
    Fail;
    /**
     * Ordinal 0 is Pass and 1 is Fail. Any other value, including a negative one, throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Status from_ordinal(int ordinal) {
        return Status.class.getEnumConstants()[ordinal];
    }

}
