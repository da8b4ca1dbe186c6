package com.lanbeto.platform.event;

/**
 * Severity of an event.
 */
public enum Severity {
    /**
     * Debugging information.
     */
    Debug,

    /**
     * Informational.
     */
    Info,

    /**
     * A warning.
     */
    Warning,

    /**
     * Error.
     */
    Error;

    private static Severity
    from_ordinal(
        int ordinal) {
        // Uses declaration order, from Debug at 0 to Error at 3, so reordering the constants
        // changes the mapping.
        return Severity.class.getEnumConstants()[ordinal];
    }
}
