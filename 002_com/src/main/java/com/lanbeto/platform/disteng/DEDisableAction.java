package com.lanbeto.platform.disteng;

/**
 * DEDisableAction values.
 * @see DEPartitionManager#disablePartition
 */
public enum DEDisableAction
{
    /** Nodes withdraw from the cluster for the disabled partition without destroying the objects. */
    LeaveCluster,

    /** Force nodes to leave the cluster for the disabled partition, destroying all objects in the partition. */
    LeaveClusterForce;

    /**
     * The index is the declaration order, 0 for LeaveCluster and 1 for LeaveClusterForce.
     * Reordering the constants changes what each number means.
     */
    private static DEDisableAction from_ordinal(int ordinal) {
        return DEDisableAction.class.getEnumConstants()[ordinal];
    }
}
