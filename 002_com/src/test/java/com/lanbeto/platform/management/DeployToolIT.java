/*
 * Starts the packaged deploy jar in a child JVM and checks its help text and the exit codes of its
 * usage errors. run builds the command line, merges stderr into stdout, keeps everything printed
 * in m_output and returns the exit status. Each call overwrites m_output, so a test's assertions
 * must follow the run they check.
 */
package com.lanbeto.platform.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs java -jar deploy.jar help, and usage errors.
 */
class DeployToolIT
{
    /**
     * A new directory is made for each test and passed to the child as user.home, so anything the
     * tool resolves from the home directory starts out empty.
     */
    @TempDir
    Path m_home;

    private String m_output;

    private int run(String... args) throws Exception
    {
        // Uses the java binary of the JVM running the tests, and resolves the jar against the
        // working directory, so the jar must already be built under target.
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java", "-Duser.home=" + m_home,
            "-jar", new File("target/deploy.jar").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it to exit.
        m_output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    @Test
    void helpAndUsageErrors() throws Exception
    {
        assertEquals(0, run("help"), m_output);
        assertTrue(m_output.contains("deploy.jar - Application deployment tool."), m_output);
        assertTrue(m_output.contains("<target> is the name of a Java class"), m_output);
        assertTrue(m_output.contains("discoverytimeout"), m_output);

        // An unknown option gives status 1 even though a valid target follows it.
        assertEquals(1, run("nosuchoption=1", "app.Main"), m_output);
        assertTrue(m_output.contains("Usage error: Unrecognized option [nosuchoption]."), m_output);
        assertTrue(m_output.contains("See java -jar deploy.jar help"), m_output);

        // A known option with a bad value also gives status 1.
        assertEquals(1, run("debug=loud", "app.Main"), m_output);
        assertTrue(m_output.contains("Usage error: Invalid debug option [loud]."), m_output);
    }
}
