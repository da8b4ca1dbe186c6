package com.lanbeto.platform.event;

import com.lanbeto.platform.annotation.Managed;

/**
 * An object that wants to receive events must subclass this type and pass an
 * object of the derived type when subscribing.
 */
@Managed
public class Subscriber {
    /**
     * onEvent is native but not final, so subclasses override it to handle events. onEvent_super
     * is private and cannot be overridden.
     */
    private static final String _RuntimeType = "event::Subscriber";

    /**
     * This method is invoked when an event is sent to the subscriber.
     *
     * @param event The event to process.
     * @return Pass if the event was processed, else Fail.
     */
    public native Result
     onEvent(Event event);

    // Internal. Subscribers are not allowed this method.
    private native Result
    onEvent_super(Event event);
}
