package com.lanbeto.platform.disteng;

/**
 * The DEProperties class describes various partition management
 * parameters. Using this class, a user can change one or more properties
 * of a partition.
 * 
 * @see com.lanbeto.platform.disteng.DEPartitionManager#updatePartition
 * @see com.lanbeto.platform.disteng.DEPartitionManager#migratePartition
 */

public class DEProperties {
    /**
     * Same name and type as the field in DEPartition. On a new instance this is false.
     */
    public boolean forceReplication;     /* <b>undocumented</b> */ 
    
    /**
     * The default is 0, like every long field here, until set.
     */
    public long objectChunks;            /* <b>undocumented</b> */ 
    
    /**
     * On a new instance this is 0. Enum and String fields below start out null.
     */
    public long numThreads;              /* <b>undocumented</b> */ 

    /**
     * When non-null, it is the name of the node that this partition
     * will be coming back to.
     */
    public String restoreFromNode;

    /**
     * Enum describing the sparse map auditing requirement for 
     * this partition.
     */
    public DESparsePartitionAudit sparseAudit;

    /**
     * Enum describing the replication map auditing requirement 
     * for this partition.
     */
    public DEReplicaAudit replicaAudit;

    /**
     * Enum describing the action to occur when a remote node 
     * enables the partition using enablePartitions.
     */
    public DERemoteEnableAction remoteEnableAction;

    /**
     * Enum describing whether updates are broadcast or not.
     */
    public DEPartitionBroadcast broadcastUpdates;
}
