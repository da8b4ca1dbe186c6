/*
 * Integration tests that each start one JMX application in its own node process through
 * NodeRun.node and compare what it printed with a fixed transcript. Each transcript fixes the
 * order as well as the wording, so a reordered callback or a changed message fails the match. The
 * node's standard error, or both streams together, is passed as the assertion message so its
 * diagnostics appear in the failure report.
 */
package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbeto.platform.node.NodeRun.node;

import org.junit.jupiter.api.Test;

/**
 * The node's JMX agent, started by the system component, and its MBeans: admin commands,
 * configuration and events, used by small applications (package app.jmx) as
 * JMX clients of their own node over loopback.
 */
class JmxIT
{
    @Test
    void agentStartsWithTheNodeAndLetsAUserOfTheUserTableIn() throws Exception
    {
        NodeRun run = node("jmx.AgentApp");
        // Exactly one line is expected, naming three MBeans; an MBean added to or dropped from the
        // agent changes the bracketed list and fails the test.
        assertEquals("test logged in: [Configuration, Events, Management]\n", run.out(), run.err());
    }

    @Test
    void javaTargetRunsItsCommandsThroughTheManagementMBean() throws Exception
    {
        NodeRun run = node("jmx.TargetApp");
        // Splitting on newlines gives one entry per printed line, so the help text lands whole in
        // out[2], whose layout is carried by '|' and tab characters.
        String[] out = run.out().split("\n");
        assertEquals("[Item\tCount, bolt\t5, nut\t2]\n[Added by, kssl:test][Item\tCount, bolt\t5, nut\t6]\n"
                     + "PluginOk Item\tCount|nut\t6|Ok   valid commands and parameters for target \"stock\":\n"
                     + "[stock, ha, history, statistics, configuration, endpoint, service, session]\ntrue",
                     String.join("\n", out[0], out[1], out[3], out[4], out[5]), run.out() + run.err());
        // help: the commands come in the order reflection gives the declared methods
        assertTrue(out[2].startsWith("  valid commands and parameters for target \"stock\":||")
                   && out[2].contains("|  add stock|\titem=<String>||\tcount=<Integer>||")
                   && out[2].contains("|  show stock|\t[ min=<Integer, default = 0> ]||"
                                      + "\tLists the items with at least min in stock||")
                   && out[2].endsWith("|Description:||Items in stock"), out[2]);
    }

    @Test
    void configurationGoesThroughTheConfigurationMBeanStepByStep() throws Exception
    {
        NodeRun run = node("jmx.ConfigurationApp");
        // The transcript fixes that each audit callback precedes its action (auditLoad before
        // load, auditInactive before inactive, auditRemove before remove), that version 2 loads as
        // Inactive once version 1 is removed, and that the history table then lists the four
        // commands run on version 1.
        assertEquals("auditLoad greeting::hello 1\nload greeting::hello 1\ngreeting hello 1 Inactive\n"
                     + "audit greeting::hello 1\nactive greeting::hello 1 true\n"
                     + "Active type = greeting|name = hello|version = 1\n"
                     + "auditInactive greeting::hello 1\ninactive greeting::hello 1\n"
                     + "auditRemove greeting::hello 1\nremove greeting::hello 1\n"
                     + "auditLoad greeting::hello 2\nload greeting::hello 2\n"
                     + "Type\tName\tVersion\tState\ngreeting\thello\t2\tInactive\n"
                     + "Command\tType\tName\tVersion\nload\tgreeting\thello\t1\nactivate\tgreeting\thello\t1\n"
                     + "deactivate\tgreeting\thello\t1\nremove\tgreeting\thello\t1\n"
                     + "date: cleared 5 history records\n", run.out(), run.err());
    }

    @Test
    void nodeEventsOfItsTopicsArriveAsNotificationsOfTheEventsMBean() throws Exception
    {
        NodeRun run = node("jmx.EventsApp");
        // the node's default topics, then the one the application added
        String[] lines = run.out().split("\n", 2);
        // com\.\w+ accepts any single word as the fourth topic, and jobs must come last.
        assertTrue(lines[0].matches("\\[lanbeto\\.kts, lanbeto\\.kis, com\\.lanbeto, com\\.\\w+, jobs\\]"), run.out());
        assertEquals("com.lanbeto.platform.management.event.warning job late / topic [jobs]\n"
                     + "com.lanbeto.platform.management.event.error disk gone / topic [com.lanbeto]\n"
                     + "This MBean is not subscribed to topic [jobs].\n", lines[1], run.err());
    }

    @Test
    void badLoginsTargetsCommandsAndAVetoedActivationAreRefusedWithTheirReason() throws Exception
    {
        NodeRun run = node("jmx.RulesApp");
        // The text must match character for character, including the space after each audit
        // message and the order of the checks, from logins through targets and commands to the
        // vetoed activation and the access rules.
        assertEquals("test refused: ERROR: authentication of [test] failed.\n"
                     + "nobody refused: ERROR: authentication of [nobody] failed.\n"
                     + "null refused: Authentication requires credentials.\n"
                     + "Stock registered\n"
                     + "Admin target bad failed audit: Unsupported parameter type int in method go. "
                     + "Missing @Parameter annotation on parameter of type int in method go. \n"
                     + "Missing ManagementTarget annotation on type com.lanbeto.platform.node.app.jmx.RulesApp. \n"
                     + "show nowhere: unknown target: nowhere\n"
                     + "sell stock: command 'sell' not found in target 'stock'\n"
                     + "add stock: required parameter item missing\n"
                     + "add stock: Invalid numeric format 'two' for parameter 'count: For input string: \"two\"\n"
                     + "add stock: count must be positivejava.lang.IllegalArgumentException: count must be positive\n"
                     + "auditLoad greeting::hello audit\nload greeting::hello audit\naudit greeting::hello audit\n"
                     + "activate: no audit: java.lang.IllegalStateException: vetoed\nInactive\n"
                     + "show stock: Administrative target [stock] implemented by class [com.lanbeto.platform.node.app.jmx."
                     + "Stock] does not have any access control rules defined.\n"
                     + "show stock: An access violation occurred while attempting to execute command [show] on target "
                     + "[stock].\n", run.out(), run.err());
    }
}
