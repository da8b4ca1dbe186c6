/*
 * Lists endpoint start, stop, lock and unlock lifecycle events, plus trace events for handling and
 * receiving messages and for sending and receiving PDUs.
 */
package com.lanbeto.io.channel;

public enum EndpointEvents
{
    EndpointStartPending,
    EndpointStarted,
    EndpointStartVetoed,
    EndpointStopPending,
    EndpointStopped,
    EndpointLockPending,
    EndpointLocked,
    EndpointLockVetoed,
    EndpointUnlockPending,
    EndpointUnlocked,
    EndpointUnlockVetoed,
    TraceEndpointHandleMessage,
    TraceEndpointReceiveMessage,
    TraceEndpointReceivePDU,
    TraceEndpointSendPDU;
    
    /**
     * Indexes constants by declaration order, so 0 gives EndpointStartPending; reordering
     * constants changes the mapping.
     */
    private static EndpointEvents from_ordinal(int an_ordinal) {
        return EndpointEvents.class.getEnumConstants()[an_ordinal];
    }
}
