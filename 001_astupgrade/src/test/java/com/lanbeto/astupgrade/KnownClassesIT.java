/*
 * Checks how the tool treats classes listed in knownClasses.ast instead of found in the JARs. The
 * first test puts its own knownClasses.ast first on the class path and starts Main directly, so a
 * subclass of a listed managed class and fields of listed non-managed types or packages pass the
 * audit, and showallclasses=enable appends both inventories to the upgrade file. The second relies
 * on the knownClasses.ast packaged inside upgrade.jar.
 */
package com.lanbeto.astupgrade;

import static com.lanbeto.astupgrade.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Known classes from knownClasses.ast, and the showallclasses inventory. */
class KnownClassesIT
{
    @Test
    void knownClassesPassTheAuditAndInventoryIsWritten(@TempDir Path tmp) throws Exception
    {
        Path res = Files.createDirectories(tmp.resolve("res"));
        // One managed class, one non-managed class and one non-managed package, each in its own
        // section.
        Files.writeString(res.resolve("knownClasses.ast"), "[AllManagedClasses]\nclass=com.lanbeto.platform.Known\n"
            + "[AllNonManagedClasses]\nclass=com.lanbeto.platform.Plain\n[NonManagedPackages]\npackage=org.lib\n");
        // Sub has no @Managed of its own and counts as managed through Known; Holder's fields name
        // the listed class and a class under the listed package.
        jar(tmp.resolve("cur"), "app.jar",
            cls("app/Sub", "com/lanbeto/platform/Known", SER).svuid(1L),
            managed("app/Holder", SER).svuid(1L).field("p", "Lcom/lanbeto/platform/Plain;").field("q", "Lorg/lib/Thing;"));
        // Only Sub changes, adding a field and raising its UID from 1 to 2.
        jar(tmp.resolve("rep"), "app.jar",
            cls("app/Sub", "com/lanbeto/platform/Known", SER).svuid(2L).field("x", "I"),
            managed("app/Holder", SER).svuid(1L).field("p", "Lcom/lanbeto/platform/Plain;").field("q", "Lorg/lib/Thing;"));

        // The resource is looked up on the tool's class path; the test's copy comes first.
        Run run = java(tmp, List.of("-cp", res + java.io.File.pathSeparator + JAR, Main.class.getName(),
            "current=cur", "replacement=rep", "upgradefile=up", "showallclasses=enable"));

        assertEquals(0, run.exit(), run.out());
        String file = Files.readString(tmp.resolve("up"));
        // Holder is unchanged, so only Sub appears under [classes], yet both are listed as
        // managed; substring skips anything written before [classes].
        assertEquals("[classes]\n#class=className,currentSerialVersionUID,ReplacementSerialVersionUID\n"
            + "class=app.Sub,1,2\n"
            + "[AllManagedClasses]\n#class=className\nclass=app.Sub\nclass=app.Holder\n"
            + "[AllNonManagedClasses]\n#class=className\nclass=com.lanbeto.platform.Plain\nclass=org.lib.Thing\n",
            file.substring(file.indexOf("[classes]")));
    }

    @Test
    void shippedPlatformClassesPassTheAudit(@TempDir Path tmp) throws Exception
    {
        // Extends a platform managed class and holds a platform type, both named only by the
        // knownClasses.ast inside upgrade.jar; the package "classes" also checks the dotted name.
        String mapper = "app/classes/Mapper", parent = "com/lanbeto/platform/highavailability/PartitionMapper";
        String path = "Lcom/lanbeto/platform/classloader/ClassPath;";
        jar(tmp.resolve("cur"), "app.jar", cls(mapper, parent, SER).svuid(1L).field("path", path));
        jar(tmp.resolve("rep"), "app.jar", cls(mapper, parent, SER).svuid(2L).field("path", path).field("x", "I"));

        Run run = upgrade(tmp, "current=cur", "replacement=rep", "upgradefile=up");

        assertEquals(0, run.exit(), run.out());
        // The dotted name app.classes.Mapper shows a package named classes is converted whole, and
        // it must be the last line.
        assertTrue(Files.readString(tmp.resolve("up")).endsWith("\nclass=app.classes.Mapper,1,2\n"), run.out());
    }
}
