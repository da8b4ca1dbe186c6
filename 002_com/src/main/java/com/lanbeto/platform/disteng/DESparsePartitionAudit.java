package com.lanbeto.platform.disteng;

/**
 * DESparsePartitionAudit values. Using this class, you can 
 * change the node list handling for a partition that is potentially sparse.
 */
public enum DESparsePartitionAudit
{
    /**
     * Verify the node list of the partition.
     */
    VerifyNodeList,

    /**
     * This option avoids checking the node list at all and simply assumes
     * the users knows the operation of partitioned nodes (and can
     * correctly honor that owning a portion of the data is correct).
     */
    IgnoreNodeList;
    /**
     * Only 0 (VerifyNodeList) and 1 (IgnoreNodeList) are valid; other values throw.
     */
    private static DESparsePartitionAudit from_ordinal(int ordinal) {
        return DESparsePartitionAudit.class.getEnumConstants()[ordinal];
    }
}
