// Stand-in for the native engine: the event service (event.Service). Topics map to subscribers
// (held by object reference); sendEvent fills an Event and calls each subscriber's onEvent in the
// caller's transaction, queueEvent delivers after the caller's transaction commits (never after
// a rollback). Every delivered event is also printed to stderr.
// The originator is the node name: system property standin.nodeName, default the host name.
package standin.engine;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Events
{
    private static final String PKG = "com.lanbeto.platform.event.";
    private static final String RESULT = "event.Result";
    private static final Map<String, List<Long>> TOPICS = new HashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private Events()
    {
    }

    static void register()
    {
        Dispatcher.on("event/Service", "subscribe", (s, a) -> subscribe((String) a[0], a[1]));
        Dispatcher.on("event/Service", "unsubscribe", (s, a) -> unsubscribe((String) a[0], a[1]));
        Dispatcher.on("event/Service", "sendEvent", (s, a) ->
        {
            send((String) a[0], (Integer) a[1], a[2], (String[]) a[3]);
            return value(RESULT, "Pass");
        });
        Dispatcher.on("event/Service", "queueEvent", (s, a) ->
        {
            Object e = event((String) a[0], (Integer) a[1], a[2], (String[]) a[3], "Asynchronous");
            Store.current().afterCommit.add(() -> inNewTransaction("queueEvent", () -> deliver(e)));
            return null;
        });
        Dispatcher.on("event/Service", "eventString", (s, a) ->
        {
            if (a[0] == null)
            {
                return value(RESULT, "Fail");
            }
            Config.setOut(a[1], format(a[0]));
            return value(RESULT, "Pass");
        });
        // the base onEvent, kept by a subscriber that does not override it: the event is taken as it is
        Dispatcher.on("event/Subscriber", "onEvent", (s, a) -> value(RESULT, "Pass"));
        Timers.register();
    }

    /** The node's name: system property standin.nodeName, else the host name. */
    static String nodeName()
    {
        String name = System.getProperty("standin.nodeName");
        if (name != null)
        {
            return name;
        }
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    private static Object subscribe(String topic, Object subscriber) throws ClassNotFoundException
    {
        long oid = Store.oid(Store.refOf(subscriber));
        synchronized (TOPICS)
        {
            List<Long> subs = TOPICS.computeIfAbsent(topic, t -> new ArrayList<>());
            if (subs.contains(oid))
            {
                return value(RESULT, "Fail");
            }
            subs.add(oid);
        }
        Store.current().undo.push(() -> remove(topic, oid));
        return value(RESULT, "Pass");
    }

    private static Object unsubscribe(String topic, Object subscriber) throws ClassNotFoundException
    {
        long oid = Store.oid(Store.refOf(subscriber));
        if (!remove(topic, oid))
        {
            return value(RESULT, "Fail");
        }
        Store.current().undo.push(() ->
        {
            synchronized (TOPICS)
            {
                TOPICS.computeIfAbsent(topic, t -> new ArrayList<>()).add(oid);
            }
        });
        return value(RESULT, "Pass");
    }

    private static boolean remove(String topic, long oid)
    {
        synchronized (TOPICS)
        {
            List<Long> subs = TOPICS.get(topic);
            return subs != null && subs.remove(oid);
        }
    }

    /** A filled Event; the severity is the one whose ordinal is the id (Info for other ids). */
    private static Object event(String topic, int id, Object source, String[] parameters, String disposition)
        throws ReflectiveOperationException
    {
        Object e = Class.forName(PKG + "Event", true, ClassLoader.getSystemClassLoader())
            .getConstructor().newInstance();
        Object[] severities = Class.forName(PKG + "Severity", true, ClassLoader.getSystemClassLoader())
            .getEnumConstants();
        Boot.set(e, "timestamp", (int) (System.currentTimeMillis() / 1000));
        Boot.set(e, "sequenceNumber", SEQUENCE.incrementAndGet());
        Boot.set(e, "originator", nodeName());
        Boot.set(e, "tranId", Store.current().id);
        Boot.set(e, "source", sourceName(source));
        Boot.set(e, "eventId", id);
        Boot.set(e, "severity", id >= 0 && id < severities.length ? severities[id] : value("event.Severity", "Info"));
        Boot.set(e, "disposition", value("event.Disposition", disposition));
        Boot.set(e, "topicName", topic);
        Boot.set(e, "parameters", parameters == null ? null : parameters.clone());
        return e;
    }

    /** A managed source is named by its object reference, any other by its string form. */
    private static String sourceName(Object source)
    {
        if (source == null)
        {
            return null;
        }
        try
        {
            Reflect.method(source.getClass(), "_getObjectReference");
        }
        catch (NoSuchMethodException e)
        {
            return String.valueOf(source);
        }
        return Store.toReference(Store.refOf(source));
    }

    /** sendEvent: delivers the event in the caller's transaction. */
    static void send(String topic, int id, Object source, String[] parameters) throws Throwable
    {
        deliver(event(topic, id, source, parameters, "Synchronous"));
    }

    /** Prints the event, then calls onEvent of each subscriber of its topic, in subscription order. */
    private static void deliver(Object e) throws Throwable
    {
        System.err.println("[node EVENT] " + format(e));
        List<Long> subs;
        synchronized (TOPICS)
        {
            subs = new ArrayList<>(TOPICS.getOrDefault((String) Boot.get(e, "topicName"), List.of()));
        }
        for (Long oid : subs)
        {
            Store.Obj o = Store.OBJECTS.get(oid);
            if (o == null || o.deleted)
            {
                continue;
            }
            Object h = Store.handle(o);
            try
            {
                Reflect.method(h.getClass(), "onEvent", e.getClass()).invoke(h, e);
            }
            catch (InvocationTargetException x)
            {
                throw x.getCause();
            }
        }
    }

    private static String format(Object e)
    {
        String[] p = (String[]) Boot.get(e, "parameters");
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1000L * (Integer) Boot.get(e, "timestamp")))
            + " " + Boot.get(e, "severity") + " [" + Boot.get(e, "topicName") + "] " + Boot.get(e, "originator")
            + " event " + Boot.get(e, "eventId") + " sequence " + Boot.get(e, "sequenceNumber")
            + " transaction " + Boot.get(e, "tranId") + " source " + Boot.get(e, "source")
            + ": " + (p == null ? "" : String.join(" ", p).trim());
    }

    /** The constant of a platform enum, e.g. value("event.Result", "Pass"). */
    static Object value(String enumName, String name) throws ClassNotFoundException
    {
        return Config.constant("com.lanbeto.platform." + enumName, name);
    }

    interface Work
    {
        void run() throws Throwable;
    }

    /** Runs the work in a transaction of its own: committed, or rolled back if it throws (printed). */
    static void inNewTransaction(String name, Work work)
    {
        try
        {
            Store.begin(name, Store.SERIALIZABLE);
            try
            {
                work.run();
            }
            catch (Throwable t)
            {
                Store.abort();
                throw t;
            }
            Store.prepare();
            Store.commit();
        }
        catch (Throwable t)
        {
            System.err.print("[node ERROR] " + name + " failed: ");
            t.printStackTrace();
        }
    }
}
