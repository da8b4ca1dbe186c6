/*
 * Runs the high-availability apps in a separate node process and compares what they print. Most
 * tests go through rules, which runs HaRulesApp with a group name, requires exit status 0 (showing
 * stderr on failure) and returns stdout for an exact comparison. The expected lines record
 * partition state changes in order, each followed by any notifier output.
 */
package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.lanbeto.platform.node.NodeRun.node;

import org.junit.jupiter.api.Test;

/**
 * High availability on the stand-in node (apps in app.ha); the apps print "local" for this node's name.
 */
class HaIT
{
    @Test
    void partitionIsDefinedEnabledMappedAndDisabledWithNotifiers() throws Exception
    {
        NodeRun run = node("ha.HaApp");
        // Enabling moves the partition UNAVAILABLE -> INITIAL -> ACTIVE, and disabling moves it
        // ACTIVE -> UNAVAILABLE. The node notifier prints after each final state.
        assertEquals("node timeout was 5\ndefined east UNAVAILABLE LOCAL_DEFINED replicas [backup] cardinality 2\n"
                     + "state east UNAVAILABLE -> INITIAL\nstate east INITIAL -> ACTIVE\nnode active local\n"
                     + "enabled east ACTIVE LOCAL_ENABLED\naccount in east\n"
                     + "state east ACTIVE -> UNAVAILABLE\nnode unavailable local\n"
                     + "disabled east UNAVAILABLE LOCAL_DISABLED\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void duplicateNodesAreRefused() throws Exception
    {
        // Index 1 is the second entry, which repeats the node at index 0.
        assertEquals("duplicate IllegalArgumentException: Node entry local at index 1 is a duplicate. All nodes must be unique\n",
                     rules("errors"));
    }

    @Test
    void mapperPlacesObjectsWhichKeepTheirPartitionUntilRepartitioned() throws Exception
    {
        // The object keeps partition p1 after the mapper is replaced, and moves to x1 only when
        // repartitioned. Mapping to the undefined x2 is refused, and a String is rejected because
        // it is not Managed.
        assertEquals("before false none\nset null\nmapped true p1 none\nreplaced true\nkept p1\n"
                     + "repartitioned x1 x1\nnotPartitioned none\nundefined partition x2 is not defined\n"
                     + "cleared false none\n"
                     + "unmanaged ManagedClassError: class java.lang.String is not a Managed class.\n", rules("mapper"));
    }

    @Test
    void updateAndMigrateAreSeenByTheNotifierUntilItIsDeleted() throws Exception
    {
        // After the notifier is deleted, disabling and re-enabling print no state lines, only the
        // final states.
        assertEquals("state p UNAVAILABLE -> INITIAL\nstate p INITIAL -> ACTIVE\n"
                     + "state p ACTIVE -> UPDATING\nstate p UPDATING -> ACTIVE\nupdate 50\n"
                     + "state p ACTIVE -> MIGRATING\nstate p MIGRATING -> ACTIVE\nmigrate local,far2 2\n"
                     + "copies true\n"
                     + "deletedNotifier p UNAVAILABLE LOCAL_DISABLED\nreenable p ACTIVE LOCAL_ENABLED\n", rules("change"));
    }

    @Test
    void distributedQueriesAuditTheirScope() throws Exception
    {
        // An unreachable node and an empty node array each fail with their own exception.
        assertEquals("cluster 1\nactive true\n"
                     + "inactive ResourceUnavailableException: node far1 is not reachable from local\n"
                     + "empty IllegalArgumentException: The node array must have at least one entry\n", rules("query"));
    }

    @Test
    void finestLevelOfTheDistributionLoggerTurnsTheTraceOn() throws Exception
    {
        // This test runs the app directly, so its exit status is not checked. stdout says tracing
        // is disabled, while stderr shows the INITIAL -> ACTIVE trace but not the later move to
        // UNAVAILABLE.
        NodeRun run = node("ha.HaRulesApp", "trace");
        assertEquals("DistributionLogger: debug tracing is disabled\n", run.out(), run.err());
        assertTrue(run.err().contains("distribution: partition traced PartitionInitial -> PartitionActive"), run.err());
        assertTrue(!run.err().contains("PartitionActive -> PartitionUnavailable"), run.err());
    }

    private static String rules(String group) throws Exception
    {
        NodeRun run = node("ha.HaRulesApp", group);
        assertEquals(0, run.status(), run.err());
        return run.out();
    }
}
