package com.lanbeto.platform.event;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;

/**
 * The event service.
 */
@Managed
public class Service {
    /**
     * Every operation below is native and final, so subclasses cannot override them. Only
     * eventString returns data through an OutParameter, and that value is meaningful only when the
     * call returns Pass. queueEvent returns nothing, so the caller gets no Result for a queued
     * send.
     */
    private static final String _RuntimeType = "event::Service";

    /**
     * Add a subscriber to receive events for a topic.
     *
     * @param topicName the topic to subscribe to.
     * @param subscriber the subscriber.
     * @return Pass if the subscriber was added to the topic, else Fail.
     */
    public native final Result
    subscribe(
        String topicName,
        Subscriber subscriber);

    /**
     * Unsubscribe a subscriber from a topic.
     *
     * @param topicName the topic.
     * @param subscriber the object representing the subscriber.
     * @return Pass if the subscriber was removed, else Fail.
     */
    public native final Result
    unsubscribe(
        String topicName,
        Subscriber subscriber);

    /**
     * Get a string representation of an event.
     *
     * @param event the event.
     * @param eventString the event string representation. This is only valid
     * if the return is Pass.
     * @return Pass if the string representation of the event was retrieved,
     * else Fail.
     */
    public native final Result
    eventString(
        Event event,
        OutParameter<String> eventString);

    /**
     * Send an event.
     *
     * @param topicName the topic name.
     * @param eventId the event id.
     * @param source the source of the event.
     * @param parameters the event parameters.
     * @return the result of sending the event.
     */
    public native final Result
    sendEvent(
        String topicName,
        int eventId,
        Object source,
        String[] parameters);

    /**
     * Queue an event to send later.
     *
     * @param topicName the topic name.
     * @param eventId the event id.
     * @param source the source of the event.
     * @param parameters the event parameters.
     */
    public native final void
    queueEvent(
        String topicName,
        int eventId,
        Object source,
        String[] parameters);
}
