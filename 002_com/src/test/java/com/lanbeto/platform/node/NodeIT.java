package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs small applications (package app) on the stand-in node through stubs/node, as a user would.
 */
class NodeIT
{
    private record Run(int status, String out, String err)
    {
    }

    private static Run node(String main, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("sh", "../stubs/node", "target/test-classes",
                                                   "com.lanbeto.platform.node.app." + main));
        cmd.addAll(List.of(args));
        File err = File.createTempFile("node", ".err");
        err.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectError(err).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "node did not end");
        return new Run(p.exitValue(), out, Files.readString(err.toPath()));
    }

    @Test
    void n1MainRunsAndItsNonDaemonWorkerIsWaitedFor() throws Exception
    {
        Run run = node("LaunchApp");
        assertEquals("main returned\nworker finished\n", run.out, run.err);
        assertEquals(0, run.status);
    }

    @Test
    void n1ThrowingMainGivesFailureStatus() throws Exception
    {
        Run run = node("LaunchApp", "now");
        assertEquals(1, run.status);
        assertTrue(run.err.contains("IllegalStateException: main failed: now"), run.err);
    }

    @Test
    void n2ManagedObjectsAreCreatedReadWrittenFoundAndDeleted() throws Exception
    {
        Run run = node("ObjectApp");
        assertEquals("back box 6 1.5 7 3 true pen true\n"
                     + "total 10 items 2 crates 1\n"
                     + "deleted true false items 1\n", run.out, run.err);
        assertEquals(0, run.status);
    }

    @Test
    void managedClassStoringAFieldAssignmentIntoAnArrayLoads() throws Exception
    {
        Run run = node("MarksApp");
        assertEquals("marks 0 5 10 last 10\n", run.out, run.err);
    }

    @Test
    void n3CommitKeepsRollbackUndoesAndTriggersFire() throws Exception
    {
        Run run = node("TransactionApp");
        assertEquals("prepare first\ncommit first\n"
                     + "rollback second\nresult ROLLBACK kept 1\n"
                     + "thrown abort kept 1\n"
                     + "true false true true true true third described\n"
                     + "uponDelete fresh\ndeleted true\n"
                     + "after edited 1\n", run.out, run.err);
        assertEquals(0, run.status);
    }

    @Test
    void n10ExitEndsTheNodeWithItsStatusAfterTheHooks() throws Exception
    {
        Run run = node("ExitApp");
        assertEquals("exiting\nhook ran\n", run.out, run.err);
        assertEquals(3, run.status);
    }
}
