/*
 * Runs one platform transaction that resets the distribution test hooks and then takes partition
 * "east" through define, enable, object mapping and disable, printing the partition after each
 * step. StateLog is set as the partition's notifier before enable, so the state changes that
 * enable and disable cause print between the lines here. NodeLog does the same for node events.
 * The mapper for Account is installed before the lookup of an Account, because getObjectPartition
 * relies on it. HaRulesApp reuses LOCAL and describe.
 */
package com.lanbeto.platform.node.app.ha;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.disteng.TestManager;
import com.lanbeto.platform.disteng.WhiteBox;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.ReplicaNode;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * Define a partition with this node active, watch it enable, map an object into it, disable it;
 * the distribution test hooks first.
 */
public class HaApp
{
    /** The node's name: the host name unless the node was given another. */
    static final String LOCAL = local();

    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                new TestManager().startDistribution();
                WhiteBox w = new WhiteBox();
                w.cleanWriteChannels(LOCAL);
                w.resetTypes();
                // Only the second call's return value is printed, labelled as the old timeout,
                // which the first call set to 5.
                w.setNodeTimeout(5);
                System.out.println("node timeout was " + w.setNodeTimeout(10));
                // Not kept in a variable. Its callbacks print node active and unavailable lines,
                // with this node's name shown as local.
                new NodeLog();
                // LOCAL is the active node, with one replica node "backup" replicating
                // asynchronously.
                PartitionManager.definePartition("east", new Partition.Properties(), LOCAL,
                    new ReplicaNode[] {new ReplicaNode("backup", ReplicaNode.ReplicationType.ASYNCHRONOUS)});
                Partition p = PartitionManager.getPartition("east");
                System.out.println("defined " + describe(p) + " replicas " + Arrays.toString(p.getReplicaNodes())
                                   + " cardinality " + p.cardinality());
                // Set before enable so the notifier is in place for the state change that enable
                // causes.
                p.setNotifier(new StateLog());
                p.enable(PartitionManager.EnableAction.JOIN_CLUSTER);
                System.out.println("enabled " + describe(PartitionManager.getPartition("east")));
                // The Account created below is mapped by this RegionMapper, so the printed name is
                // whatever that mapper returns for region "east".
                PartitionManager.setMapper(Account.class, new RegionMapper(""));
                System.out.println("account in " + PartitionManager.getObjectPartition(new Account("east")).getName());
                p.disable(PartitionManager.DisableAction.LEAVE_CLUSTER);
                System.out.println("disabled " + describe(PartitionManager.getPartition("east")));
            }
        }.execute();
    }

    /**
     * One line of name, current state and current status, read fresh from the Partition passed in.
     * HaRulesApp's define, enable and disable return this string.
     */
    static String describe(Partition p)
    {
        return p.getName() + " " + p.getCurrentState() + " " + p.getCurrentStatus();
    }

    /**
     * The system property "standin.nodeName" wins when set. Otherwise the host name is used, and
     * any IOException from the lookup, such as an unknown host, falls back to "localhost".
     */
    private static String local()
    {
        String name = System.getProperty("standin.nodeName");
        try
        {
            return name != null ? name : InetAddress.getLocalHost().getHostName();
        }
        catch (java.io.IOException e)
        {
            return "localhost";
        }
    }
}
