package com.lanbeto.platform.node.app.events;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.swtimer.Configure;
import com.lanbeto.platform.swtimer.Const;

/**
 * One-shot, recurring and high-resolution timers call timerNotify in a transaction; reset
 * re-arms a timer by id (the invalid id fails); a cancelled recurring timer fires no more.
 */
public class TimerApp
{
    static final BlockingQueue<String> s_fired = new LinkedBlockingQueue<>();
    static String s_id;

    public static void main(String[] args) throws Exception
    {
        start(t -> t.startOneShot(20, "once"));
        System.out.println(next());
        start(t -> t.highResolutionStartOneShot(2_000_000, "fine"));
        System.out.println(next());
        start(t -> t.startRecurring(10, "tick"));
        System.out.println(next() + ", " + next() + ", " + next() + ", then " + s_fired.poll(300, TimeUnit.MILLISECONDS));
        start(t -> t.startOneShot(600_000, "late"));
        new Transaction()
        {
            @Override
            protected void run()
            {
                new Configure().set("timers", 100, 10);
                Ticker t = new Ticker();
                System.out.println("reset " + t.reset(s_id, 20) + " " + t.reset(Const.InvalidTimerId(), 20));
            }
        }.execute();
        System.out.println(next());
    }

    interface Start
    {
        String on(Ticker t);
    }

    private static void start(Start how)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                s_id = how.on(new Ticker());
            }
        }.execute();
    }

    /** The next expiry, with its timer id checked against the one last started. */
    private static String next() throws InterruptedException
    {
        String fired = s_fired.poll(10, TimeUnit.SECONDS);
        return fired == null ? "nothing" : fired.replace(s_id, "id");
    }
}
