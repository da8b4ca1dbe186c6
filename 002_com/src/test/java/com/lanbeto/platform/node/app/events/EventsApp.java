/*
 * In one transaction, it subscribes two Listeners and a plain Subscriber to "news", and sends one
 * event on "news" and one on "other". It then checks the fields of the first event kept, comparing
 * them with the host name, the current transaction id, a reference to the service and the clock.
 */
package com.lanbeto.platform.node.app.events;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.event.Event;
import com.lanbeto.platform.event.Service;
import com.lanbeto.platform.event.Subscriber;

/**
 * Subscribers of a topic get a sent event, filled in by the event service, in the sender's
 * transaction (one keeps the base onEvent); eventString renders it.
 */
public class EventsApp
{
    /**
     * Appended to by Listener.onEvent and never cleared, so index 0 is the first event any
     * Listener heard.
     */
    static final List<Event> s_events = new ArrayList<>();

    public static void main(String[] args) throws Exception
    {
        // Read before the transaction, to compare with the event's originator.
        String host = InetAddress.getLocalHost().getHostName();
        new Transaction()
        {
            @Override
            protected void run()
            {
                Service service = new Service();
                System.out.println("subscribe " + service.subscribe("news", new Listener("a"))
                                   + " " + service.subscribe("news", new Listener("b"))
                                   + " " + service.subscribe("news", new Subscriber()));
                System.out.println("sent " + service.sendEvent("news", 3, service, new String[] {"disk", "full"}));
                System.out.println("sent " + service.sendEvent("other", 1, service, new String[] {"unheard"}));
                // Throws IndexOutOfBoundsException if no Listener heard the "news" event.
                Event e = s_events.get(0);
                OutParameter<String> text = new OutParameter<String>();
                // Each word printed is one check. The originator must equal the host, the tranId
                // this transaction's id, and the source the service's reference. The timestamp,
                // taken in seconds, must be within 60 of now. The eventString result and the
                // rendered text must end with the parameters joined by a space.
                System.out.println("filled " + e.originator.equals(host)
                                   + " " + e.tranId.equals(Transaction.getIdentifier().toString())
                                   + " " + e.source.equals(ManagedObject.objectToReference(service))
                                   + " " + (Math.abs(System.currentTimeMillis() / 1000 - e.timestamp) < 60)
                                   + " " + service.eventString(e, text) + " " + text.getValue().endsWith("disk full"));
            }
        }.execute();
    }
}
