package com.lanbeto.platform.disteng;

import java.util.Date;

/**
 * The DEPartition class describes the partition records.
 *   
 * @see com.lanbeto.platform.disteng.DEPartitionManager#getPartition
 * @see com.lanbeto.platform.disteng.DEPartitionManager#getPartitions
 * 
 */
public class DEPartition {
    /**
     * Key used by every DEPartitionManager method that takes a partitionName.
     */
    public String               name;             /* Name of the partition */

    /**
     * This list is parallel to replicationTypeList: index i in both arrays describes the same
     * node.
     */
    public String[]             nodes;            /* List of nodes in the partition.
                                                     These are just logical names. */

    public PartitionState       state;            /* Current partition state.
                                                     Note that partitions can 'roll forward' so that
                                                     there can be more intermediate states between those
                                                     listed in the above.  For example, if a 
                                                     PartitionInitial state was never seen because the
                                                     user entered change commands fast enough, there would
                                                     never be a state change call made for that scenario.
                                                     */

    public PartitionStatus      status;           /* Local partition status */

    /**
     * replicationTypeList[i] is the type for nodes[i], so both arrays should have the same length.
     * It matches the nodes and replicationTypes arguments of definePartition and migratePartition.
     */
    public DEReplicationType[]  replicationTypeList; /* List of replication type for each node
                                                     in nodes. */
    
    /**
     * The time the partition was last updated.
     * <p>
     * This is the time when any partition attribute was last set.
     * Changes related to simply changing the state of the partition
     * or objects in the partition do not change the lastUpdated time.
     * </p>
     */
    public Date lastUpdated;
    
    /**
     * This field and the two after it mirror the same-named fields in DEProperties, so values read
     * here can be copied across when building an update.
     */
    public boolean forceReplication;            /* <b>undocumented</b> */ 
    
    /**
     * This is a long, like the matching DEProperties field.
     */
    public long objectChunks;                   /* <b>undocumented</b> */ 
    
    /**
     * This is a long, like the matching DEProperties field.
     */
    public long numThreads;                     /* <b>undocumented</b> */ 

    /**
     * When non-null it is the name of the node that this partition
     * will be coming back to
     */
    public String restoreFromNode;

    /**
     * Enum describing the sparse map auditing requirement for 
     * this partition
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
     * <b>undocumented</b> 
     */
    public String[] typeNameList;

    /**
     * Enum describing whether updates are broadcast or not.
     */
    public DEPartitionBroadcast broadcastUpdates;

}
