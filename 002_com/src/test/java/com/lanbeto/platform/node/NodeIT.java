/*
 * Integration tests of the node's lifecycle, managed objects and transactions, each running one
 * application from the app package in its own node process. Exit status is checked as well as
 * output: 0 after a normal return, 1 when main throws and 3 after System.exit(3).
 */
package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbeto.platform.node.NodeRun.node;

import org.junit.jupiter.api.Test;

/**
 * Runs small applications (package app) on the stand-in node through stubs/node, as a user would.
 */
class NodeIT
{
    @Test
    void mainRunsAndItsNonDaemonWorkerIsWaitedFor() throws Exception
    {
        NodeRun run = node("LaunchApp");
        // worker finished comes second because the worker sleeps 500 ms after main returns, so the
        // node must wait for that non-daemon thread before ending.
        assertEquals("main returned\nworker finished\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void throwingMainGivesFailureStatus() throws Exception
    {
        NodeRun run = node("LaunchApp", "now");
        assertEquals(1, run.status());
        // Only a substring of standard error is checked, so the surrounding stack trace may vary.
        assertTrue(run.err().contains("IllegalStateException: main failed: now"), run.err());
    }

    @Test
    void managedObjectsAreCreatedReadWrittenFoundAndDeleted() throws Exception
    {
        NodeRun run = node("ObjectApp");
        assertEquals("back box 6 1.5 7 3 true pen true\n"
                     + "total 10 items 2 crates 1\n"
                     + "deleted true false items 1\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void managedClassStoringAFieldAssignmentIntoAnArrayLoads() throws Exception
    {
        NodeRun run = node("MarksApp");
        // Traced: mark(1) stores 5, mark(2) stores 10 in marks[2] and last, and unmark(-1) writes
        // -1 to marks[1] through Math.abs.
        assertEquals("marks 0 -1 10 last 10 boxed 10\n", run.out(), run.err());
    }

    @Test
    void commitKeepsRollbackUndoesAndTriggersFire() throws Exception
    {
        NodeRun run = node("TransactionApp");
        assertEquals("prepare first\ncommit first\n"
                     + "rollback second\nresult ROLLBACK kept 1\n"
                     + "thrown abort kept 1\n"
                     + "true false true true true true third described\n"
                     + "uponDelete fresh\ndeleted true\n"
                     + "after edited 1\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void locksWaitAndADeadlockIsRetried() throws Exception
    {
        NodeRun run = node("TransactionApp", "locks");
        // 600 is 2 threads × 300 increments per counter. Each pair item gets 1 plus 10, hence 11,
        // and one of the two pair transactions deadlocks and is run again.
        assertEquals("counter 600 plain 600 pair 11 11 deadlocks 1\n"
                     + "READ_COMMITTED_SNAPSHOT 11, rollback, SERIALIZABLE 11\n", run.out(), run.err());
    }

    @Test
    void exitEndsTheNodeWithItsStatusAfterTheHooks() throws Exception
    {
        NodeRun run = node("ExitApp");
        assertEquals("exiting\nhook ran\n", run.out(), run.err());
        assertEquals(3, run.status());
    }
}
