/*
 * Runs the event, logging and timer apps in a separate node process through NodeRun and checks
 * their printed trace. Most checks compare exact text; others use prefix, substring or suffix
 * checks where the output holds parts the test does not pin down.
 */
package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbeto.platform.node.NodeRun.node;

import org.junit.jupiter.api.Test;

/**
 * Events, logging to events and timers, run as small applications (package app.events)
 * on the stand-in node.
 */
class EventsIT
{
    @Test
    void subscribersGetASentEventFilledInTheSendersTransaction() throws Exception
    {
        NodeRun run = node("events.EventsApp");
        // Subscriber a is heard before b. Both see the sender's transaction, which shows delivery
        // is synchronous.
        assertEquals("subscribe Pass Pass Pass\n"
                     + "a got news #1 3 Error Synchronous disk full in sender's transaction\n"
                     + "b got news #1 3 Error Synchronous disk full in sender's transaction\n"
                     + "sent Pass\nsent Pass\n"
                     + "filled true true true true Pass true\n", run.out(), run.err());
        // The two parts are checked separately because other text on stderr comes between them.
        assertTrue(run.err().contains("Info [other]") && run.err().contains(": unheard"), run.err());
    }

    @Test
    void logRecordsArriveAsEventsOnceInstalledAndARolledBackInstallKeepsTheOldHandlers() throws Exception
    {
        NodeRun run = node("events.LoggingApp");
        // The rollback line joins the handler class names with no separator; ConsoleHandler
        // appears in it because the earlier handlers are still installed. The prefix stops at
        // "Synchronous " because the text after it is not fixed.
        assertTrue(run.out().startsWith("installed com.lanbeto.platform.logging.Handler\n"
                                        + "ROLLBACK com.lanbeto.platform.logging.Handlerjava.util.logging.ConsoleHandler\n"
                                        + "committed com.lanbeto.platform.logging.Handler\n"
                                        + "log got handler #1 2 Warning Synchronous "), run.out());
        assertTrue(run.out().contains("WARNING: disk low in sender's transaction\nlog got handler #2 3 Error "), run.out());
        assertTrue(run.out().endsWith("SEVERE: disk gone in sender's transaction\n"), run.out());
    }

    @Test
    void timersFireInATransactionResetReArmsByIdAndCancelStopsARecurringOne() throws Exception
    {
        NodeRun run = node("events.TimerApp");
        // The recurring timer fires three times, and then null is printed once it is cancelled.
        // The second reset reports Fail.
        assertEquals("once 1 id true\nfine 1 id true\n"
                     + "tick 1 id true, tick 2 id true, tick 3 id true, then null\n"
                     + "reset Ok Fail\nlate 1 id true\n", run.out(), run.err());
    }

    @Test
    void queuedEventArrivesOnlyAfterCommitAndAnUnsubscribedSubscriberHearsNothing() throws Exception
    {
        // The queued event is heard only after commit. The rollback adds nothing, the second
        // unsubscribe fails, and a send after unsubscribing is not heard.
        NodeRun run = node("events.EventRulesApp");
        assertEquals("queued, heard 0\n"
                     + "a got jobs #1 1 Info Asynchronous queued in another transaction\n"
                     + "committed, heard 1\nROLLBACK, heard 1\n"
                     + "unsubscribe Pass Fail\nsent, heard 1\n", run.out(), run.err());
    }
}
