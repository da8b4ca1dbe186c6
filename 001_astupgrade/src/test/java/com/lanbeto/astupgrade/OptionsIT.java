/*
 * Runs the tool with help, with five malformed command lines, and with debug=verbose and
 * debug=enable, checking the exit status and the start or content of the output each time. Errors
 * print a FAILURES banner, the message, then the usage text.
 */
package com.lanbeto.astupgrade;

import static com.lanbeto.astupgrade.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help, option errors and debug levels. */
class OptionsIT
{
    @Test
    void helpOptionErrorsAndDebugLevels(@TempDir Path tmp) throws Exception
    {
        Run help = upgrade(tmp, "help");
        assertEquals(0, help.exit(), help.out());
        assertTrue(help.out().startsWith("Usage: java -jar upgrade.jar help\n"), help.out());

        // Each row holds the expected message first, then the arguments passed to the tool.
        String[][] errors = {
            {"Invalid option \"bogus\"", "current=.", "replacement=.", "bogus"},
            {"\"nope\" is not a directory.", "current=nope", "replacement=."},
            {"Missing required option \"replacement\".", "current=."},
            {"Invalid option: debug=a=b", "current=.", "replacement=.", "debug=a=b"},
            {"No directories given in \"::\".", "current=::", "replacement=."},
        };
        for (String[] error : errors)
        {
            Run run = upgrade(tmp, java.util.Arrays.copyOfRange(error, 1, error.length));
            assertEquals(1, run.exit(), run.out());
            assertTrue(run.out().startsWith("FAILURES:\n=========\n\n" + error[0] + "\n"), run.out());
            assertTrue(run.out().contains("Usage: java -jar upgrade.jar help\n"), run.out());
        }

        // Both sides point at the temp directory, which holds no JARs, so the run finds 0 classes
        // and still succeeds.
        Run verbose = upgrade(tmp, "current=.", "replacement=.", "upgradefile=v", "debug=verbose");
        assertEquals(0, verbose.exit(), verbose.out());
        assertTrue(verbose.out().contains(": 0 current classes found in 0 JAR files in "), verbose.out());
        // verbose leaves out the per-directory lookup line that debug=enable prints below.
        assertFalse(verbose.out().contains("Looking for JAR files in"), verbose.out());
        Run debug = upgrade(tmp, "current=.", "replacement=.", "upgradefile=d", "debug=enable");
        assertEquals(0, debug.exit(), debug.out());
        assertTrue(debug.out().contains(": Looking for JAR files in .\n"), debug.out());
    }
}
