/*
 * Runs the tool on three classes whose changes it accepts and checks the report: the
 * processed-class count on the first line, a possible-problem note for an added method, and one
 * changed-class entry per class giving both UIDs, who handles mismatches, and the transparent and
 * non-transparent changes.
 */
package com.lanbeto.astupgrade;

import static com.lanbeto.astupgrade.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report on stdout. */
class ReportIT
{
    @Test
    void reportsProblemsAndChangedClasses(@TempDir Path tmp) throws Exception
    {
        // B implements the trigger interface, and D is @Managed while extending java.util.Date.
        jar(tmp.resolve("cur"), "app.jar",
            managed("app/A", SER).svuid(1L).field("x", "I"),
            managed("app/B", SER, TRIGGER).svuid(1L).field("n", "I"),
            cls("app/D", "java/util/Date", SER).managed().svuid(1L));
        // A adds field y and method go, B turns n from int to long, and D adds field z.
        jar(tmp.resolve("rep"), "app.jar",
            managed("app/A", SER).svuid(2L).field("x", "I").field("y", "I").method("go"),
            managed("app/B", SER, TRIGGER).svuid(2L).field("n", "J"),
            cls("app/D", "java/util/Date", SER).managed().svuid(2L).field("z", "I"));

        Run run = upgrade(tmp, "current=cur", "replacement=rep", "upgradefile=up");

        assertEquals(0, run.exit(), run.out());
        assertTrue(Files.exists(tmp.resolve("up")));
        String out = run.out();
        // Both sides also count the platform classes of the shipped knownClasses.ast.
        long known = Files.readAllLines(Path.of("target/classes/knownClasses.ast")).stream()
            .filter(line -> line.startsWith("class=")).count();
        // Three classes per side plus the known classes on each: with 10 class= lines the expected
        // count is 26; the duration must have a decimal part.
        assertTrue(out.matches("(?s)" + (6 + 2 * known) + " classes processed in \\d+\\.\\d+ seconds\\.\n.*"), out);
        // An added method is only a possible problem, so the run still exits with 0.
        assertTrue(out.contains("Possible problems:\n==================\n\napp.A\n    Method added : void go().\n"), out);
        // B's non-transparent change passes because it implements the trigger, shown as
        // Application handling; the others show System.
        String[] changed = {
            "Name: app.A\nCurrent serialVerisonUID: 1\nReplacement serialVersionUID: 2\n"
                + "Mismatch handling: System\nTransparent changes:\n    Added field y.\n"
                + "Non-transparent changes: \n    None.\n",
            "Name: app.B\nCurrent serialVerisonUID: 1\nReplacement serialVersionUID: 2\n"
                + "Mismatch handling: Application\nTransparent changes:\n    None.\n"
                + "Non-transparent changes: \n    Type of field n changed.\n",
            // A managed class extending a JDK class.
            "Name: app.D\nCurrent serialVerisonUID: 1\nReplacement serialVersionUID: 2\n"
                + "Mismatch handling: System\nTransparent changes:\n    Added field z.\n"
                + "Non-transparent changes: \n    None.\n",
        };
        for (String entry : changed)
        {
            assertTrue(out.contains(entry), entry + "\n---\n" + out);
        }
    }
}
