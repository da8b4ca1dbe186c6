/*
 * Checks the upgrade file the tool writes. With no upgradefile option the name is upgrade. plus
 * today's yyMMdd date, and an existing file of that name makes the tool add -1. A changed class
 * brings in its unchanged subclass, an unchanged class is left out, and a JAR named in ignorejars
 * is skipped. The second test makes the file impossible to open and expects exit status 1 with no
 * success message.
 */
package com.lanbeto.astupgrade;

import static com.lanbeto.astupgrade.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The upgrade file. */
class UpgradeFileIT
{
    @Test
    void listsChangedClassesAndTheirUnchangedChildren(@TempDir Path tmp) throws Exception
    {
        jar(tmp.resolve("cur"), "app.jar",
            managed("app/Base", SER).svuid(1L).field("x", "I"),
            cls("app/Child", "app/Base", SER).svuid(5L),
            managed("app/Other", SER).svuid(3L));
        jar(tmp.resolve("rep"), "app.jar",
            managed("app/Base", SER).svuid(2L).field("x", "I").field("y", "I"),
            cls("app/Child", "app/Base", SER).svuid(5L),
            managed("app/Other", SER).svuid(3L));
        // This file is not a valid JAR; it is named in ignorejars below and the run must still
        // succeed.
        Files.writeString(tmp.resolve("rep/junk.jar"), "not a jar");
        String name = "upgrade." + new SimpleDateFormat("yyMMdd").format(new Date());
        // Taking the dated name makes the tool move on to the -1 suffix.
        Files.createFile(tmp.resolve(name));

        Run run = upgrade(tmp, "current=cur", "replacement=rep", "ignorejars=junk.jar");

        assertEquals(0, run.exit(), run.out());
        assertTrue(run.out().contains("Generated upgrade file: " + name + "-1"), run.out());
        List<String> classes = Files.readAllLines(tmp.resolve(name + "-1")).stream()
            .filter(l -> l.startsWith("class=")).collect(Collectors.toList());
        // Child keeps UID 5 on both sides yet is listed after its parent Base; Other is unchanged
        // and absent.
        assertEquals(List.of("class=app.Base,1,2", "class=app.Child,5,5"), classes);
    }

    @Test
    void failedWriteIsNotReportedAsGenerated(@TempDir Path tmp) throws Exception
    {
        Files.createDirectories(tmp.resolve("cur"));
        Files.createDirectories(tmp.resolve("rep"));
        // A dangling link passes the option checks, but the file cannot be opened.
        Files.createSymbolicLink(tmp.resolve("up"), tmp.resolve("missing/up"));

        Run run = upgrade(tmp, "current=cur", "replacement=rep", "upgradefile=up");

        assertEquals(1, run.exit(), run.out());
        assertTrue(run.out().contains("failed creating upgrade file \"up\""), run.out());
        assertFalse(run.out().contains("Generated upgrade file"), run.out());
    }
}
