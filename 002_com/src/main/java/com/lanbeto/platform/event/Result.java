package com.lanbeto.platform.event;

/**
 * Result of an event operation.
 */
public enum Result {
    /**
     * The operation was a success.
     */
    Pass,

    /**
     * The operation was a failure.
     */
    Fail;

    private static Result
    from_ordinal(
        int ordinal) {
        // Uses declaration order: 0 gives Pass and 1 gives Fail.
        return Result.class.getEnumConstants()[ordinal];
    }
}
