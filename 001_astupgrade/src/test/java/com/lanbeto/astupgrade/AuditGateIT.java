/*
 * Builds a current and a replacement JAR in which each class carries a change the upgrade tool's
 * audit rejects, runs upgrade.jar on them, and expects exit status 1, no upgrade file and exactly
 * one audit failure per class. The second test corrupts the compressed bytes of a replacement
 * class so reading it fails, and expects the same outcome. Both go through Fixtures: jar writes
 * the class files, upgrade runs the tool in a child JVM with the temp directory as its working
 * directory, and Run.count counts each message in the captured output.
 */
package com.lanbeto.astupgrade;

import static com.lanbeto.astupgrade.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.ACC_FINAL;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Unsupported changes withhold the upgrade file. */
class AuditGateIT
{
    @Test
    void unsupportedChangesFailTheRun(@TempDir Path tmp) throws Exception
    {
        // Every current class is a serializable @Managed class with serialVersionUID 1, except
        // NoId (no UID), NotSer (no Serializable), Plain (built with cls, so not @Managed) and the
        // enum Color.
        jar(tmp.resolve("cur"), "app.jar",
            managed("app/K", SER).svuid(1L).field("id", "I"),
            managed("app/F", SER).svuid(1L).field("v", "I"),
            managed("app/M", SER).svuid(1L).method("run"),
            managed("app/E", SER).svuid(1L).field("c", "Lapp/Color;"),
            enumOf("app/Color", "RED"),
            managed("app/NoId", SER).field("v", "I"),
            managed("app/RunId", SER).svuid(1L).field("v", "I"),
            managed("app/SameId", SER).svuid(1L).field("v", "I"),
            managed("app/NotSer").svuid(1L).field("v", "I"),
            managed("app/NoTrig", SER).svuid(1L).field("v", "I"),
            cls("app/Plain", OBJECT, SER).svuid(1L));
        // Each replacement differs from its current class in one way: K gains a key, F's field
        // becomes final, M loses run, Color gains GREEN while E holds a Color field, NoId and
        // RunId add w with no constant UID, SameId keeps UID 1, NotSer still lacks Serializable,
        // NoTrig turns v from int to long without the trigger interface, and Plain becomes
        // @Managed.
        jar(tmp.resolve("rep"), "app.jar",
            managed("app/K", SER).svuid(1L).field("id", "I").key("byId", "id"),
            managed("app/F", SER).svuid(1L).field(ACC_FINAL, "v", "I", null),
            managed("app/M", SER).svuid(1L),
            managed("app/E", SER).svuid(1L).field("c", "Lapp/Color;"),
            enumOf("app/Color", "RED", "GREEN"),
            managed("app/NoId", SER).field("v", "I").field("w", "I"),
            managed("app/RunId", SER).svuid(null).field("v", "I").field("w", "I"),
            managed("app/SameId", SER).svuid(1L).field("v", "I").field("w", "I"),
            managed("app/NotSer").svuid(2L).field("v", "I").field("w", "I"),
            managed("app/NoTrig", SER).svuid(2L).field("v", "J"),
            managed("app/Plain", SER).svuid(2L));

        Run run = upgrade(tmp, "current=cur", "replacement=rep", "upgradefile=up");

        // Passing run.out() as the message prints the whole tool output when an assertion fails.
        assertEquals(1, run.exit(), run.out());
        assertFalse(Files.exists(tmp.resolve("up")));
        assertTrue(run.out().contains("Changed classes:"), run.out());
        // endsWith, not contains, also proves the summary is the last thing printed.
        assertTrue(run.out().endsWith("Failures seen.  Upgrade file not generated.\n"), run.out());
        String[] failures = {
            "app.K\n    Unsupported addition of new key byId.",
            "app.F\n    Unsupported adding of final to modifier on field v.",
            "app.M\n    Unsupported removal of existing method void run().",
            "app.E\n    Unsupported adding of values to enum app.Color being used as a field.",
            "app.NoId\n    Required serialVersionUID is not set.",
            "app.RunId\n    Required serialVersionUID is not set.",
            "app.SameId\n    SerialVersionUID (1) must be greater than current version (1).",
            "app.NotSer\n    Required interface Serializable not implemented.",
            "app.NoTrig\n    Non-transparent changes detected, but required interface "
                + "com.lanbeto.platform.ObjectMismatchTrigger not implemented.",
            "app.Plain\n    Not @Managed in the current JAR files.",
        };
        // The class header and the trailing newline are part of each pattern, so a message
        // reported under the wrong class or reported twice fails here.
        for (String failure : failures)
        {
            assertEquals(1, run.count("FAILURE: AUDIT: " + failure + "\n"), failure + "\n" + run.out());
        }
        // Matching the total against the ten expected messages proves no class got a second,
        // unexpected audit failure.
        assertEquals(failures.length, run.count("FAILURE: AUDIT: "), run.out());
    }

    @Test
    void anUnreadableReplacementClassFailsTheRun(@TempDir Path tmp) throws Exception
    {
        jar(tmp.resolve("cur"), "app.jar", managed("app/Broken", SER).svuid(1L));
        Path jar = jar(tmp.resolve("rep"), "app.jar", managed("app/Broken", SER).svuid(2L)).resolve("app.jar");
        // The class is the first entry: its deflated data follows the 30-byte local header, the
        // name and the extra field. 0xFF opens a block of the reserved type, so inflating fails.
        byte[] bytes = Files.readAllBytes(jar);
        // Offsets 26 and 28 hold the low bytes of the name and extra-field lengths, so this holds
        // only while each is under 256; for the 16-byte name app/Broken.class the byte sits at 46
        // plus the extra-field length.
        bytes[30 + (bytes[26] & 0xFF) + (bytes[28] & 0xFF)] = (byte) 0xFF;
        Files.write(jar, bytes);

        Run run = upgrade(tmp, "current=cur", "replacement=rep", "upgradefile=up");

        assertEquals(1, run.exit(), run.out());
        assertFalse(Files.exists(tmp.resolve("up")));
        // The pattern stops after "app.Broken: ", so the text of the underlying read error is left
        // unchecked.
        assertEquals(1, run.count("FAILURE: AUDIT: app.Broken\n    Failed reading class app.Broken: "), run.out());
    }
}
