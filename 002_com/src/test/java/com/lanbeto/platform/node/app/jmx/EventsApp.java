/*
 * Connects to the node's JMX agent as user test, listens to the Events MBean, and sends node
 * events in their own transactions to check which ones arrive as notifications. The listener only
 * adds to a queue, and the main thread takes from it with a 20 second timeout. The calls run in
 * this order: add the listener, add topic jobs, send and receive, remove the topic, send again,
 * then remove the already removed topic to print the failure reason.
 */
package com.lanbeto.platform.node.app.jmx;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.remote.JMXConnector;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.event.Service;

/**
 * Node events arrive as JMX notifications of the Events MBean for its topics; addTopic adds
 * one, removeTopic drops it again.
 */
public class EventsApp
{
    public static void main(String[] args) throws Exception
    {
        try (JMXConnector c = Jmx.connect("test", "test"))
        {
            MBeanServerConnection s = c.getMBeanServerConnection();
            BlockingQueue<Notification> got = new LinkedBlockingQueue<>();
            // Registered before addTopic so no notification for jobs can arrive unseen. The
            // callback runs on a JMX client thread, so hand-off goes through the thread-safe
            // queue.
            s.addNotificationListener(Jmx.name("Events"), (n, h) -> got.add(n), null, null);
            Jmx.invoke(s, "Events", "addTopic", "jobs");
            System.out.println(Arrays.toString((String[]) s.getAttribute(Jmx.name("Events"), "topics")));
            send("jobs", 2, "job late");
            print(got.poll(20, TimeUnit.SECONDS));
            Jmx.invoke(s, "Events", "removeTopic", "jobs");
            // Sent after jobs was removed; the poll below prints the first notification to arrive,
            // and this one is there to show it is not the one.
            send("jobs", 3, "unheard");
            send("com.lanbeto", 3, "disk gone");
            print(got.poll(20, TimeUnit.SECONDS));
            try
            {
                // jobs was already removed, so the innermost cause's message is printed.
                Jmx.invoke(s, "Events", "removeTopic", "jobs");
            }
            catch (Exception e)
            {
                System.out.println(Jmx.reason(e));
            }
        }
    }

    /**
     * Each event is sent in its own transaction, which commits when execute returns.
     */
    private static void send(String topic, int id, String text)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                Service service = new Service();
                service.sendEvent(topic, id, service, new String[] {text});
            }
        }.execute();
    }

    /**
     * Keeps the message text after its last ": " and the user data before " originator". For
     * example, a message "x: y: job late" prints as "job late".
     */
    private static void print(Notification n)
    {
        String m = n.getMessage();
        String topic = (String) n.getUserData();
        System.out.println(n.getType() + " " + m.substring(m.lastIndexOf(": ") + 2) + " / "
                           + topic.substring(0, topic.indexOf(" originator")));
    }
}
