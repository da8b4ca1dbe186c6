/*
 * Lists service start and stop lifecycle events.
 */
package com.lanbeto.io.channel;

public enum ServiceEvents
{
    ServiceStartPending,
    ServiceStarted,
    ServiceStartVetoed,
    ServiceStopPending,
    ServiceStopped;
    
    /**
     * Ordinal 0 yields ServiceStartPending; 5 or more throws.
     */
    private static ServiceEvents from_ordinal(int an_ordinal) {
        return ServiceEvents.class.getEnumConstants()[an_ordinal];
    }
}
