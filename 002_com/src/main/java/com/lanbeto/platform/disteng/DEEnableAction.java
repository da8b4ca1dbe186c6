package com.lanbeto.platform.disteng;

/**
 * DEEnableAction values.
 * @see DEPartitionManager#enablePartition
 */
public enum DEEnableAction
{
    /** Join the enabled (active) partition */
    JoinCluster,  

    /**
     * Join the enabled (active) partition and remove duplicate objects from disk.
     * Duplicate objects are removed from disk when the persistence type for
     * a given object is partition.
     */
    JoinClusterPurge,

    /**
     * Join the enabled (active) partition and restore the object values
     * to disk based on the persistence settings of the
     * object (node or partition).
     */
    JoinClusterRestore;

    /**
     * Valid values are 0 to 2: JoinCluster, JoinClusterPurge, JoinClusterRestore. Anything else
     * throws, and reordering the constants changes what each number means.
     */
    private static DEEnableAction from_ordinal(int ordinal) {
        return DEEnableAction.class.getEnumConstants()[ordinal];
    }
}
