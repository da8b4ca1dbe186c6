package com.lanbeto.platform.disteng;

/**
 * DEReplicaAudit values for handling of current replication lists.
 *
 */

public enum DEReplicaAudit
{
    /**
     * Ignore the subtle difference in replica list version.
     * It is tolerant of differences in nodes which are
     * non-primary nodes (persistence nodes).
     */
    ReplicaIgnore,

    /**
     * Disregard the replica list information for local system.
     * This results in a fallback to partition-oblivious behavior
     */
    ReplicaDiscard,

    /**
     * A node must receive a replica subset before being allowed
     * to go active in a partition.
     */
    ReplicaWaitActive;
    /**
     * Valid values are 0 to 2, in declaration order. Anything else throws, and reordering the
     * constants shifts the meanings.
     */
    private static DEReplicaAudit from_ordinal(int ordinal) {
        return DEReplicaAudit.class.getEnumConstants()[ordinal];
    }
}
