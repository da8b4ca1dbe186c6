/*
 * onEvent prints the event's fields, compares its tranId with the current transaction's id, adds
 * the event to EventsApp.s_events for the apps to count, and returns Pass.
 */
package com.lanbeto.platform.node.app.events;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.event.Event;
import com.lanbeto.platform.event.Result;
import com.lanbeto.platform.event.Subscriber;

/** Prints each event it gets, whether it came in the sender's transaction, and keeps it. */
public class Listener extends Subscriber
{
    String name;

    public Listener(String name)
    {
        this.name = name;
    }

    @Override
    public Result onEvent(Event event)
    {
        // Compares the event's tranId with the string form of the current transaction's
        // identifier.
        boolean same = event.tranId.equals(Transaction.getIdentifier().toString());
        // The parameters are joined with spaces and trimmed, so empty parameters at the ends leave
        // no stray spaces.
        System.out.println(name + " got " + event.topicName + " #" + event.sequenceNumber + " " + event.eventId + " "
                           + event.severity + " " + event.disposition + " " + String.join(" ", event.parameters).trim()
                           + (same ? " in sender's transaction" : " in another transaction"));
        EventsApp.s_events.add(event);
        // Always returns Pass, whatever the event.
        return Result.Pass;
    }
}
