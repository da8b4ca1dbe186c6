package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What an application run on the stand-in node (stubs/node) printed, and its exit status.
 */
record NodeRun(int status, String out, String err)
{
    /**
     * Runs com.lanbeto.platform.node.app.<main> on the node, as a user would.
     */
    static NodeRun node(String main, String... args) throws Exception
    {
        return nodeWithClassPath("target/test-classes", main, args);
    }

    /** The same, with the application class path cp. */
    static NodeRun nodeWithClassPath(String cp, String main, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("sh", "../stubs/node", cp,
                                                   "com.lanbeto.platform.node.app." + main));
        cmd.addAll(List.of(args));
        File err = File.createTempFile("node", ".err");
        err.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectError(err).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "node did not end");
        return new NodeRun(p.exitValue(), out, Files.readString(err.toPath()));
    }
}
