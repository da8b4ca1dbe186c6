package com.lanbeto.platform.event;

/**
 * Disposition of an event.
 */
public enum Disposition {
    /**
     * The event is sent asynchronously.
     */
    Asynchronous,

    /**
     * The event is sent synchronously.
     */
    Synchronous;

    private static Disposition
    from_ordinal(
        int ordinal) {
        // Maps an ordinal by declaration order, so reordering the constants changes the mapping.
        return Disposition.class.getEnumConstants()[ordinal];
    }

}
