package com.lanbeto.platform.node.app.events;

import java.util.logging.Logger;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.event.Service;
import com.lanbeto.platform.logging.EventServiceNotifier;

/**
 * The logging component's notifier (as the component loader would call it, in a
 * transaction) puts the event-service handler on the root logger, so log records arrive as
 * events on topic "handler"; if that transaction rolls back, the old handlers come back.
 */
public class LoggingApp
{
    public static void main(String[] args)
    {
        // the system component put the event-service handler on the root logger already: one more,
        // of another class, shows which handlers a rollback brings back
        Logger.getLogger("").addHandler(new java.util.logging.ConsoleHandler());
        Transaction.Result result = new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                new EventServiceNotifier().preConfigurationInitialize();
                System.out.println("installed " + handlers());
                throw new Rollback();
            }
        }.execute();
        System.out.println(result + " " + handlers());

        new Transaction()
        {
            @Override
            protected void run()
            {
                new EventServiceNotifier().preConfigurationInitialize();
                new Service().subscribe("handler", new Listener("log"));
            }
        }.execute();
        System.out.println("committed " + handlers());

        Logger log = Logger.getLogger("app");
        log.warning("disk low");
        log.fine("not logged");
        new Transaction()
        {
            @Override
            protected void run()
            {
                log.severe("disk gone");
            }
        }.execute();
    }

    private static String handlers()
    {
        StringBuilder b = new StringBuilder();
        for (java.util.logging.Handler h : Logger.getLogger("").getHandlers())
        {
            b.append(h.getClass().getName());
        }
        return b.toString();
    }
}
