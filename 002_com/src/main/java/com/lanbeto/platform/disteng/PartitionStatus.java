package com.lanbeto.platform.disteng;

/**
 * PartitionStatus values. Determine the status of a partition for a 
 * semantically relevant context.
 */
public enum PartitionStatus
{
    /**
     * The partition does not currently exist in the set of configured partitions
     */
    LocalUnknown,

    /**
     * The partition was previously defined, but it has been removed.
     */
    LocalDestroyed,

    /**
     * The partition is not available because the user
     * disabled the partition.
     * Applications can make changes to the partition list before
     * calling the DEPartitionManager::enablePartitions() method.
     */
    LocalDisabled,

    /**
     * The partition has been added to the system but is not currently enabled.
     */
    LocalDefined , 

    /**
     * The partition has been defined by a remote node.
     */
    RemoteDefined , 

    /**
     * The partition is enabled on the local node.
     */
    LocalEnabled, 

    /**
     * The partition is enabled by a remote node.
     */
    RemoteEnabled;
    /**
     * Ordinals run from 0 (LocalUnknown) to 6 (RemoteEnabled) in declaration order. Other values
     * throw, and reordering or inserting constants changes what each number means.
     */
    private static PartitionStatus from_ordinal(int ordinal) {
        return PartitionStatus.class.getEnumConstants()[ordinal];
    }
}
