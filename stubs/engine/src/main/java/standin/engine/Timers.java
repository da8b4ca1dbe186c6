// Stand-in for the native engine: the timer service (swtimer.TimerNotifier). A scheduler thread
// calls the notifier's timerNotify(id, context) in a new transaction when a timer expires;
// recurring timers repeat with their period; reset re-arms and cancel removes a timer by its id.
// A notifier's own timerNotify does nothing; Const.InvalidTimerId is an id never handed out;
// Configure.set has nothing to size.
package standin.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class Timers
{
    /** One started timer: whose it is, what it hands back, and its pending run. */
    private static final class Timer
    {
        final String id;
        final long notifier;
        final Object context;
        final boolean recurring;
        ScheduledFuture<?> future;

        Timer(String id, long notifier, Object context, boolean recurring)
        {
            this.id = id;
            this.notifier = notifier;
            this.context = context;
            this.recurring = recurring;
        }
    }

    private static final Map<String, Timer> TIMERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();
    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread t = new Thread(r, "timer service");
        t.setDaemon(true);
        return t;
    });

    private Timers()
    {
    }

    static void register()
    {
        long ms = 1_000_000L;
        Dispatcher.on("swtimer/TimerNotifier", "startOneShot", (s, a) -> start(s, (Integer) a[0] * ms, a[1], false));
        Dispatcher.on("swtimer/TimerNotifier", "startRecurring", (s, a) -> start(s, (Integer) a[0] * ms, a[1], true));
        Dispatcher.on("swtimer/TimerNotifier", "highResolutionStartOneShot", (s, a) ->
            start(s, (Integer) a[0], a[1], false));
        Dispatcher.on("swtimer/TimerNotifier", "highResolutionStartRecurring", (s, a) ->
            start(s, (Integer) a[0], a[1], true));
        Dispatcher.on("swtimer/TimerNotifier", "reset", (s, a) -> reset((String) a[0], (Integer) a[1] * ms));
        Dispatcher.on("swtimer/TimerNotifier", "highResolutionReset", (s, a) -> reset((String) a[0], (Integer) a[1]));
        Dispatcher.on("swtimer/TimerNotifier", "cancel", (s, a) ->
        {
            Timer t = TIMERS.remove((String) a[0]);
            if (t != null)
            {
                t.future.cancel(false);
            }
            return null;
        });
        // the base timerNotify, kept by a notifier that does not override it: nothing to do on expiry
        Dispatcher.on("swtimer/TimerNotifier", "timerNotify", (s, a) -> null);
        // ids count from timer:1, so timer:0 is no timer's
        Dispatcher.on("swtimer/Const", "InvalidTimerId", (s, a) -> "timer:0");
        // the timers live in the Java heap: no timer table to size, so any number and page size are taken
        Dispatcher.on("swtimer/Configure", "set", (s, a) -> null);
    }

    private static String start(Object notifier, long nanos, Object context, boolean recurring)
    {
        Timer t = new Timer("timer:" + NEXT.incrementAndGet(), Store.oid(Store.refOf(notifier)), context, recurring);
        synchronized (t)
        {
            TIMERS.put(t.id, t);
            schedule(t, nanos);
        }
        return t.id;
    }

    private static Object reset(String id, long nanos) throws ClassNotFoundException
    {
        Timer t = id == null ? null : TIMERS.get(id);
        if (t == null)
        {
            return Events.value("swtimer.Result", "Fail");
        }
        synchronized (t)
        {
            t.future.cancel(false);
            schedule(t, nanos);
        }
        return Events.value("swtimer.Result", "Ok");
    }

    private static void schedule(Timer t, long nanos)
    {
        long n = Math.max(nanos, 1);
        t.future = t.recurring
            ? SCHEDULER.scheduleAtFixedRate(() -> expire(t), n, n, TimeUnit.NANOSECONDS)
            : SCHEDULER.schedule(() -> expire(t), n, TimeUnit.NANOSECONDS);
    }

    /** Calls timerNotify in a new transaction; a one-shot timer is gone once it has expired. */
    private static void expire(Timer t)
    {
        if (TIMERS.get(t.id) != t || Host.isStopping())
        {
            return;
        }
        if (!t.recurring)
        {
            TIMERS.remove(t.id);
        }
        Store.Obj o = Store.OBJECTS.get(t.notifier);
        if (o == null || o.deleted)
        {
            TIMERS.remove(t.id);
            synchronized (t)
            {
                t.future.cancel(false);
            }
            return;
        }
        Events.inNewTransaction("timerNotify", () ->
        {
            Object h = Store.handle(o);
            try
            {
                Reflect.method(h.getClass(), "timerNotify", String.class, Object.class).invoke(h, t.id, t.context);
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                throw e.getCause();
            }
        });
    }
}
