package com.lanbeto.platform.disteng;

/**
 * DEReplicationType values.
 */
 public enum DEReplicationType
{
    /**
     * This takes ordinal 0, which makes DataSynchronous 1 and DataAsynchronous 2. Removing it
     * would shift both.
     */
    ReplicationTypeBogus,

    /**
     * Any commit of chunks is synchronously sent to all nodes.
     * All nodes must acknowledge the committed data 
     * before a transaction coordinator node verifies that a chunk 
     * has committed.
     */
    DataSynchronous,

    /**
     * Notification is sent ahead of a data commit regarding
     * chunk information and validity of a commit. 
     * However, the final data need not be sent until some time 
     * after a commit has been applied.
     */
    DataAsynchronous;
     /**
      * Only 0 to 2 are valid; other values throw.
      */
     private static DEReplicationType from_ordinal(int ordinal) {
        return DEReplicationType.class.getEnumConstants()[ordinal];
    }
}
