/*
 * Runs the config apps in a separate node process through NodeRun and compares what they print
 * with expected text. Each app gets its steps as arguments. The expected output fixes the exact
 * order of the audit, notifier, listener and component lifecycle callbacks, so changing the order
 * of any callback breaks these strings. withComponents adds component folders to the class path.
 * Some tests also check the exit status, or look for a reason on stderr.
 */
package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbeto.platform.node.NodeRun.node;

import org.junit.jupiter.api.Test;

import java.io.File;

/**
 * Configuration notifications, components and built-in services, run by the apps
 * of package app.config on the stand-in node.
 */
class ConfigIT
{
    private static final String APP = "config.";

    /** Runs app.config.MAIN with the component folders (under test-classes/config) on the class path. */
    private static NodeRun withComponents(String folders, String main, String... args) throws Exception
    {
        // The class path is test-classes followed by one entry for each space-separated folder, in
        // the order given. It is relative, so the tests must run from the module directory.
        String cp = "target/test-classes";
        for (String f : folders.split(" "))
        {
            cp += File.pathSeparator + "target/test-classes/config/" + f;
        }
        return NodeRun.nodeWithClassPath(cp, "config." + main, args);
    }

    @Test
    void notifierSeesLoadReplaceAndRemove() throws Exception
    {
        // With the second load, version 2 replaces version 1 as the active one. Removing version 2
        // leaves version 1 loaded, with no version active ("active none").
        NodeRun run = node(APP + "ConfigApp", "load:1", "load:2", "keyed", "show", "remove:2", "keyed", "show");
        assertEquals("auditLoad greeting::hello 1\nload greeting::hello 1\naudit greeting::hello 1\n"
                     + "active greeting::hello 1 true\nPass greeting hello 1\n"
                     + "auditLoad greeting::hello 2\nload greeting::hello 2\nauditReplace greeting::hello 2\n"
                     + "replace greeting::hello 1 false by 2 true\nPass greeting hello 2\nkeyed active 2\n"
                     + "greeting::hello of greeting active 2 Active: 1 greeting::hello [hello 1 greeting 1] "
                     + "2 greeting::hello [hello 2 greeting 2]\n"
                     + "auditInactive greeting::hello 2\ninactive greeting::hello 2\n"
                     + "auditRemove greeting::hello 2\nremove greeting::hello 2\nPass\nkeyed active\n"
                     + "greeting::hello of greeting active none: 1 greeting::hello [hello 1 greeting 1]\n",
                     run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void listenerFollowsItsKindUntilDeleted() throws Exception
    {
        // The "Fail bad is refused" line is part of the expected trace; that refusal is what the
        // app is checking.
        NodeRun run = node(APP + "ListenerApp");
        assertEquals("loaded 1\nactivated 1 1\nPass\nloaded 2\ndeactivated 1\nactivated 2 1\nPass\n"
                     + "loaded bad\nFail bad is refused\ndeactivated 2\nremoved 2\nPass\nPass\n", run.out(), run.err());
    }

    @Test
    void vetoesAndErrorsFailWithTheReasonAndChangeNothing() throws Exception
    {
        // Each veto step makes the named audit callback throw. The following change then fails
        // with the exception text, and the later show proves version 1 is still the active one.
        // The steps after the empty veto exercise reloading a version, missing properties,
        // removing an unknown version, and drop followed by load:3.
        NodeRun run = node(APP + "ConfigApp", "load:1", "veto:auditReplace", "load:2", "veto:auditInactive",
                           "remove:1", "veto:auditLoad", "text:type=greeting;name=other;version=1", "show",
                           "veto:", "load:1", "text:type=greeting;name=hello", "remove:9", "drop", "load:3", "show");
        // contains is used because the output also holds earlier lines that this test does not pin
        // down.
        String out = run.out();
        assertTrue(out.contains("auditReplace greeting::hello 2\nFail no 2: java.lang.IllegalStateException: vetoed\n"
                                + "auditInactive greeting::hello 1\nFail no 1: java.lang.IllegalStateException: vetoed\n"
                                + "auditLoad greeting::other 1\nFail no 1: java.lang.IllegalStateException: vetoed\n"
                                + "greeting::hello of greeting active 1 Active: 1 greeting::hello [hello 1 greeting 1]\n"
                                + "Fail version 1 of greeting::hello is already loaded\n"
                                + "Fail hello.conf: the type, name and version properties are required\n"
                                + "Fail no version 9 of greeting::hello is loaded (hello.conf)\n"
                                // a deleted notifier is called no more
                                + "Pass greeting hello 3\n"
                                + "greeting::hello of greeting active 3 Active: 1 greeting::hello "
                                + "[hello 1 greeting 1] 3 greeting::hello\n"), out + run.err());
    }

    @Test
    void componentsLoadInTypeOrderAndUnloadInReverseAtShutdown() throws Exception
    {
        // the user component (lanbeto.properties) is found first; the framework one loads first
        NodeRun run = withComponents("user framework", "ConfigApp", "show");
        assertEquals("Part preConfigurationInitialize\n"
                     + "auditLoad Part::a 1\nload Part::a 1\naudit Part::a 1\nactive Part::a 1 true\n"
                     + "auditLoad Part::a 2\nload Part::a 2\nauditReplace Part::a 2\n"
                     + "replace Part::a 1 false by 2 true\n"
                     + "Part postConfigurationInitialize null in test-classes\nOther preConfigurationInitialize\n"
                     + "auditLoad Other::b 1\nload Other::b 1\naudit Other::b 1\nactive Other::b 1 true\n"
                     + "Other postConfigurationInitialize null in test-classes\n"
                     + "Part::a of Part active 2 Active: 1 Part::a [hello 1 Part 1] 2 Part::a [hello 2 Part 2]\n"
                     + "Other::b of Other active 1 Active: 1 Other::b [hello 1 Other 1]\n"
                     + "Other preConfigurationTerminate\n"
                     + "auditInactive Other::b 1\ninactive Other::b 1\nauditRemove Other::b 1\nremove Other::b 1\n"
                     + "Other postConfigurationTerminate\nPart preConfigurationTerminate\n"
                     + "auditInactive Part::a 2\ninactive Part::a 2\nauditRemove Part::a 2\nremove Part::a 2\n"
                     + "auditRemove Part::a 1\nremove Part::a 1\n"
                     + "Part postConfigurationTerminate\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void whiteBoxLoadsNamedComponentsInTypeOrder() throws Exception
    {
        // The loaded list shows the system file before the user file, although the user file is
        // passed first.
        NodeRun run = node(APP + "WhiteBoxApp", "config/whitebox-user.properties", "config/whitebox-system.properties");
        assertTrue(run.out().contains("Other postConfigurationInitialize null in test-classes\n"
                                      + "loaded [white box system, white box user]\n"
                                      + "Other preConfigurationTerminate\n"), run.out() + run.err());
        // Part's terminate callback is the last line, which matches unloading in reverse.
        assertTrue(run.out().endsWith("remove Part::a 1\nPart postConfigurationTerminate\n"), run.out());
    }

    @Test
    void componentWhoseConfigurationIsVetoedStopsTheNodeBeforeMain() throws Exception
    {
        // Status 1, the reason on stderr, output ending at the audit callback and no Terminate
        // line together show that startup stopped partway.
        NodeRun run = withComponents("veto framework", "ConfigApp", "show");
        assertEquals(1, run.status());
        assertTrue(run.err().contains("Error loading component vetoed part: no audit"), run.err());
        assertTrue(run.out().endsWith("audit Other::c audit\n"), run.out());
        assertFalse(run.out().contains("Terminate"), run.out());
    }

    @Test
    void builtinServicesAndAdminCommands() throws Exception
    {
        // The host name is read at run time, so the expected text matches on any machine. Each
        // command prints its completion line and then its result. "hook ran" comes last.
        NodeRun run = node(APP + "BuiltinsApp", "echo.echo", "statistics.objects", "history.display");
        assertEquals("node " + java.net.InetAddress.getLocalHost().getHostName() + " engine "
                     + "com.lanbeto.platform.node.app.config.BuiltinsApp instance 0 stopping false Clear Clear\n"
                     + "false Fail Pass Fail Pass Fail Pass true\n5 2 2\nname\tsize\na\t1\nb\t2\n"
                     + "reset false 0\nany anything\nsame true\nnotifier in transaction true\n"
                     + "CommandCompleted echo.echo echo\necho.echo gave echo.echo\n"
                     + "CommandCompleted statistics.objects objects\nstatistics.objects gave statistics.objects\n"
                     + "CommandCompleted history.display display\nhistory.display gave history.display\n"
                     + "hook ran\n", run.out(), run.err());
        assertEquals(4, run.status());
    }

    @Test
    void adminCommandsThatCannotBeMadeFailWithTheReason() throws Exception
    {
        // The messages tell apart an unknown command, a closed target, an unknown target, and an
        // unknown command on a known target.
        NodeRun run = node(APP + "BuiltinsApp", "echo.other", "closed.echo", "nothing.x", "history.x");
        assertTrue(run.out().contains("echo.other failed: no command other\nclosed.echo failed: target closed\n"
                                      + "nothing.x failed: unknown target: nothing\n"
                                      + "history.x failed: unknown command x for target history\nhook ran\n"),
                   run.out() + run.err());
    }
}
