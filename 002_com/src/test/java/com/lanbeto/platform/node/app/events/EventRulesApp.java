/*
 * The main method runs four transactions in sequence and shares the service and listener between
 * them through statics. It counts events through EventsApp.s_events, the list that
 * Listener.onEvent appends to. It prints that count inside a transaction before it commits, again
 * after the commit, after a rolled-back queue, and after unsubscribing.
 */
package com.lanbeto.platform.node.app.events;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.event.Service;

/**
 * Event rules: a queued event reaches subscribers only after its transaction commits, never after a
 * rollback; an unsubscribed subscriber hears nothing more and cannot be unsubscribed twice.
 */
public class EventRulesApp
{
    /**
     * Static so that each anonymous Transaction can reach the objects created in the first one.
     */
    static Service s_service;
    static Listener s_listener;

    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                s_service = new Service();
                s_listener = new Listener("a");
                s_service.subscribe("jobs", s_listener);
            }
        }.execute();

        new Transaction()
        {
            @Override
            protected void run()
            {
                s_service.queueEvent("jobs", 1, s_service, new String[] {"queued"});
                // Counted inside the transaction, before it commits.
                System.out.println("queued, heard " + EventsApp.s_events.size());
            }
        }.execute();
        // Counted again after the commit, for comparison with the count printed before it.
        System.out.println("committed, heard " + EventsApp.s_events.size());

        Transaction.Result result = new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                s_service.queueEvent("jobs", 1, s_service, new String[] {"dropped"});
                // Throwing Rollback ends the transaction, and the Result returned by execute is
                // printed with the count.
                throw new Rollback();
            }
        }.execute();
        System.out.println(result + ", heard " + EventsApp.s_events.size());

        new Transaction()
        {
            @Override
            protected void run()
            {
                // Both calls run left to right in the same transaction, and their two results are
                // printed side by side.
                System.out.println("unsubscribe " + s_service.unsubscribe("jobs", s_listener)
                                   + " " + s_service.unsubscribe("jobs", s_listener));
                // Sent after unsubscribing, so an unchanged count shows the listener heard
                // nothing.
                s_service.sendEvent("jobs", 2, s_service, new String[] {"unheard"});
                System.out.println("sent, heard " + EventsApp.s_events.size());
            }
        }.execute();
    }
}
