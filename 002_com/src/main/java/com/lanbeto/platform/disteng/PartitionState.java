package com.lanbeto.platform.disteng;

/**
 * PartitionState values. Represents how a given configured partition is
 * in a defined state.
 */
public enum PartitionState
{
    /**
     * This takes ordinal 0, so PartitionUnavailable is 1 and PartitionReplicating is 6. Removing
     * it shifts every later number. It is not listed in the DEPartitionNotifier transition table.
     */
    PartitionBogus, 

    /**
     * The partition exists on the local node but has not prepared to accept
     * the cluster wide (node list) information. The user must be enable the
     * partition before objects will be added to the partition.
     */
    PartitionUnavailable, 

    /**
     * The partition has been defined locally and the nodes are all 
     * present. The distributed control thread associated with 
     * the partition is created, and it is attempting to synchronize 
     * with all other nodes. Only when all the nodes are synchronized
     * with properties including node list, the partition is 
     * moved to the PartitionActive state.
     */
    PartitionInitial, 

    /**
     * The partition is synchronized with all nodes listed in the partition.
     * Objects can be repartitioned or created on that node.
     */
    PartitionActive, 

    /**
     * The partition is being expanded or contracted with user level
     * action.
     */
    PartitionUpdating,

    /**
     * The partition is being migrated with user level
     * action. The partition continues to be active throughout the 
     * migration, but we are in fact migrated objects to new
     * hosts that are being added to the partition list.
     */
    PartitionMigrating,

    /**
     * This node is replicating its data to a replica site. This state is
     * unrelated to PartitionInitial, as replication can occur while a
     * partition is active.
     */
    PartitionReplicating;
    /**
     * Valid values are 0 to 6; anything outside throws ArrayIndexOutOfBoundsException.
     */
    private static PartitionState from_ordinal(int ordinal) {
        return PartitionState.class.getEnumConstants()[ordinal];
    }
}
