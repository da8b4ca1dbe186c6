/*
 * Checks partition rules and error paths inside one transaction, running the group that args[0]
 * names. Every check goes through step, which prints either the result or the exception's simple
 * name and message, so a failure is part of the output rather than an abort. The helpers define,
 * enable, disable and migrate act on a partition by name and return HaApp.describe of it, and
 * partition turns an object into its partition's name. In every printed line the node name is
 * replaced by "local", so the output is the same on any host.
 */
package com.lanbeto.platform.node.app.ha;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionMapper;
import com.lanbeto.platform.highavailability.ReplicaNode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * High availability rules and error paths, one group per argument: errors, mapper, change, query, trace.
 * Each step prints what it got, or the simple name and message of what it threw.
 */
public class HaRulesApp
{
    static final String LOCAL = HaApp.LOCAL;

    /**
     * A check that may return any value or throw any exception, checked ones included, so step can
     * report either.
     */
    interface Step
    {
        Object run() throws Exception;
    }

    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                // args must hold at least one element. Any value other than the four named ones,
                // "trace" included, runs trace.
                switch (args[0])
                {
                case "errors": errors(); break;
                case "mapper": mapper(); break;
                case "change": change(); break;
                case "query": query(); break;
                default: trace(); break;
                }
            }
        }.execute();
    }

    static void errors()
    {
        // The same node is given as both the active node and the only replica. Step prints
        // whichever description or exception results.
        step("duplicate", () -> define("p", LOCAL, LOCAL));
    }

    static void mapper()
    {
        // Partitions named p1 and x1 exist, so region "1" has a target under both the "p" and the
        // "x" prefix.
        define("p1", LOCAL);
        define("x1", LOCAL);
        // Created before any mapper is set for Account, to compare with an account created after.
        Account early = new Account("1");
        step("before", () -> PartitionManager.isPartitioned(Account.class) + " " + partition(early));
        PartitionMapper first = new RegionMapper("p");
        // setMapper is called with null properties here and with a Properties object at
        // "replaced".
        step("set", () -> PartitionManager.setMapper(Account.class, first, null));
        Account a = new Account("1");
        step("mapped", () -> PartitionManager.isPartitioned(Account.class) + " " + partition(a) + " " + partition(early));
        // Prints whether the value setMapper returns for the second mapper equals the first mapper
        // object.
        step("replaced", () -> PartitionManager.setMapper(Account.class, new RegionMapper("x"),
                                                             new PartitionMapper.Properties()).equals(first));
        // Account a is not repartitioned after the mapper is replaced, so this shows whether its
        // partition changed by itself.
        step("kept", () -> partition(a));
        // repartitionInstance runs each account through the current "x" mapper, so region "1" maps
        // to x1 for both.
        step("repartitioned", () ->
        {
            PartitionManager.repartitionInstance(a);
            PartitionManager.repartitionInstance(early);
            return partition(a) + " " + partition(early);
        });
        // Region "none" makes RegionMapper return NOT_PARTITIONED.
        step("notPartitioned", () -> partition(new Account("none")));
        // Region "2" maps to "x2", and no partition of that name is defined.
        step("undefined", () -> partition(new Account("2")));
        step("cleared", () ->
        {
            PartitionManager.clearMapper(Account.class);
            PartitionManager.repartitionInstance(a);
            return PartitionManager.isPartitioned(Account.class) + " " + partition(a);
        });
        // A String is not a managed object, and no mapper is set for its class.
        step("unmanaged", () -> PartitionManager.getObjectPartition("text"));
    }

    static void change()
    {
        // One synchronous replica "far1"; the notifier is set before enable so the enable
        // transition reaches it.
        define("p", LOCAL, "far1");
        Partition p = PartitionManager.getPartition("p");
        StateLog log = new StateLog();
        p.setNotifier(log);
        enable("p");
        Partition.Properties props = new Partition.Properties();
        // The new limit of 50 objects locked per transaction is read back from a fresh
        // getPartition after update.
        props.setObjectsLockedPerTransaction(50);
        step("update", () ->
        {
            p.update(props);
            return PartitionManager.getPartition("p").getProperties().getObjectsLockedPerTransaction();
        });
        step("migrate", () ->
        {
            // The partition is migrated to LOCAL active with "far2" replacing "far1", then the
            // node list and cardinality are printed.
            migrate("p", LOCAL, "far2");
            return String.join(",", PartitionManager.getPartition("p").getNodeList()) + " " + p.cardinality();
        });
        step("copies", () ->
        {
            // Writes into the node list array returned by getPartitions and then asks whether the
            // active node is still LOCAL. This assumes at least one partition exists, which "p"
            // ensures.
            PartitionManager.getPartitions()[0].getNodeList()[0] = "changed";
            return PartitionManager.getPartition("p").getActiveNode().equals(LOCAL);
        });
        // The notifier set above is deleted while it is still registered on p, so disable and
        // reenable run with it gone.
        ManagedObject.delete(log);
        step("deletedNotifier", () -> disable("p"));
        step("reenable", () -> enable("p"));
    }

    static void query()
    {
        // One Account with region "x"; no mapper is set in this group.
        new Account("x");
        // Scopes are limited to one node each, LOCAL here and "far1" below, both auditing that
        // their nodes are active.
        QueryScope mine = new QueryScope(new String[] {LOCAL});
        mine.setAuditMode(QueryScope.AuditMode.AUDIT_NODES_ACTIVE);
        QueryScope other = new QueryScope(new String[] {"far1"});
        other.setAuditMode(QueryScope.AuditMode.AUDIT_NODES_ACTIVE);
        step("cluster", () -> ManagedObject.cardinality(Account.class, QueryScope.QUERY_CLUSTER));
        step("active", () -> ManagedObject.extent(Account.class, mine, com.lanbeto.platform.LockMode.NOLOCK)
            .iterator().hasNext());
        step("inactive", () -> ManagedObject.cardinality(Account.class, other));
        // A QueryScope built with no arguments.
        step("empty", () -> ManagedObject.cardinality(Account.class, new QueryScope()));
    }

    static void trace()
    {
        define("traced", LOCAL);
        Logger logger = Logger.getLogger("com.lanbeto.platform.highavailability");
        // FINEST while enabling and FINER while disabling, so the two transitions are traced at
        // different levels.
        logger.setLevel(Level.FINEST);
        enable("traced");
        logger.setLevel(Level.FINER);
        disable("traced");
        System.out.println(logger);
    }

    /**
     * Every replica is SYNCHRONOUS, and an empty replicas list defines a partition with no
     * replica.
     */
    static Object define(String name, String active, String... replicas)
    {
        ReplicaNode[] r = new ReplicaNode[replicas.length];
        for (int i = 0; i < r.length; i++)
        {
            r[i] = new ReplicaNode(replicas[i], ReplicaNode.ReplicationType.SYNCHRONOUS);
        }
        PartitionManager.definePartition(name, new Partition.Properties(), active, r);
        return HaApp.describe(PartitionManager.getPartition(name));
    }

    static Object enable(String name)
    {
        PartitionManager.getPartition(name).enable(PartitionManager.EnableAction.JOIN_CLUSTER);
        return HaApp.describe(PartitionManager.getPartition(name));
    }

    static Object disable(String name)
    {
        PartitionManager.getPartition(name).disable(PartitionManager.DisableAction.LEAVE_CLUSTER);
        return HaApp.describe(PartitionManager.getPartition(name));
    }

    static Object migrate(String name, String active, String replica)
    {
        // The first argument of migrate is passed as null.
        PartitionManager.getPartition(name).migrate(null, active,
            new ReplicaNode[] {new ReplicaNode(replica, ReplicaNode.ReplicationType.SYNCHRONOUS)});
        return "migrated";
    }

    /**
     * A PartitionNotFound whose message starts with "No Partition" becomes "none"; any other
     * message is returned as the result.
     */
    static String partition(Object o)
    {
        try
        {
            return PartitionManager.getObjectPartition(o).getName();
        }
        catch (com.lanbeto.platform.highavailability.PartitionNotFound e)
        {
            return e.getMessage().startsWith("No Partition") ? "none" : e.getMessage();
        }
    }

    /**
     * Catches Throwable, Errors included, so one failing check does not stop the rest. For
     * example, a define on "p" returning "p ACTIVE ..." with the node name inside prints as
     * "duplicate p ..." with that name shown as local.
     */
    static void step(String name, Step step)
    {
        try
        {
            System.out.println(name + " " + String.valueOf(step.run()).replace(LOCAL, "local"));
        }
        catch (Throwable t)
        {
            System.out.println(name + " " + t.getClass().getSimpleName() + ": " + t.getMessage().replace(LOCAL, "local"));
        }
    }
}
