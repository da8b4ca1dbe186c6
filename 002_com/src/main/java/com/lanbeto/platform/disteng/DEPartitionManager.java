package com.lanbeto.platform.disteng;

import com.lanbeto.platform.annotation.Managed;

/**
 * The <code>DEPartitionManager</code> allows an external application to query
 * and control partitioning.  In general the manager can:
 * <ul>
 * <li>Obtain partition descriptions
 * <li>Enable a partition
 * <li>Immediately disable a partition (for failover/shutdown processing)
 * <li>Disable partitions with lazy shutdown
 * <li>Wait for node synchronization to complete.
 * <li>Change the mapper and mapper audit type for a partition
 * <li>Set a repartition notifier
 * <li>Repartition an object
 * <li>Get a partitions cardinality (i.e. how many hosts are in it)
 * </ul>
 * <p>
 * This manager classes allows access to most core functions of the
 * distribution engine. However, there are some functions that are only exposed
 * via the <code>WhiteBox</code> API.
 */
@Managed
public class DEPartitionManager {

    private static final String _RuntimeType = "disteng::DEPartitionManager";
    /**
     * Enables all partitions.
     * 
     * <p>
     * This external call enables a host to join all partitions. Typically 
     * this is done as the start of a series of steps to have a host 
     * fully join a series of partitions.
     * </p>
     * 
     * @param action indicates the method for enabling the partition
     * @throws DENodeMismatch when the partition configuration does not
     *                        match the configuration for one of the nodes
     *                        listed when the partition was defined.
     */
    public final native void enablePartitions(DEEnableAction action)
            throws DENodeMismatch;

    /**
     * Disables all partitions. 
     * 
     * <p>
     * This method disables all partitions on the local node. It operates much 
     * like <code>DEPartitionManager::disablePartition()</code>, 
     * but for all partitions on the local system.  
     * It is intended to allow a balanced shutdown of all
     * the partitioning on a node or system that is going down.
     * </p>
     * <p>
     * The action is a default action for each partition.
     * </p>
     * 
     * @param action indicates the method for disabling the partitions 
     */
    public final native void disablePartitions(DEDisableAction action);

    /**
     * Enables a single partition.
     * 
     * <p>
     * This external call enables a host to join a named partition. Typically
     * this is done as the start of a series of steps to have a host fully
     * join a series of partitions. It differs from <code>enablePartitions()
     * </code> in that it only enables the given partition.
     * </p>
     * 
     * @param partitionName name of the partition to enable
     * @param action describes how the partition is enabled
     * @throws DENodeMismatch when the partition configuration does not
     *                        match the configuration for one of the nodes
     *                        listed when the partition was defined.
     */
    public final native void enablePartition(String partitionName,
            DEEnableAction action) throws DENodeMismatch;
    
    /**
     * Disables a single partition. 
     * 
     * <p>
     * This external call enables a host to leave a named partition.  Normally
     * this is done as the end of a series of steps to have a host fully
     * leave a partition.
     * </p>
     * <p>
     * That is, the externally called <code>DEPartitionManager::disablePartition(
     * </code>
     * <code>"MyPartition", DEDisableAction::LeaveCluster);</code> can affect
     * objects in a node remote to/from the one where the code is called from.
     * If the users in the remote node are accessing objects that were in
     * the <code>MyPartition</code> ownership region, those objects might no
     * longer exist.
     * </p>
     * 
     * @param partitionName name of the partition to disable 
     * @param action describes how the partition is disabled
     */
    public final native void disablePartition(String partitionName,
            DEDisableAction action);

    /**
     * Gets all the configured partitions.
     * 
     * <p>
     * Returns an array of all the configured partitions. The array contains
     * information that was valid at the time the array was returned.
     * Subsequent <code>disablePartition</code> or <code>enablePartition</code>
     * calls are not reflected in the information.
     * </p>
     * @return an array of DEPartition objects describing all the partitions.
     */
    public final native DEPartition[] getPartitions();

    /**
     * Gets the configuration information for a particular partition.
     * 
     * <p>
     * This external call gets a partition description.
     * The fields are all valid at the time the call is made.
     * </p>
     * @param partitionName name of the partition information is being requested
     * @return the partition description
     * @throws DEPartitionNotFound thrown if the partition is not found.
     */
    public final native DEPartition getPartition(String partitionName)
            throws DEPartitionNotFound;

    /**
     * Gets performance information for partition object operations.
     * 
     * <p>
     * This call returns performance metrics for a given named partition.
     * </p>
     * @param partitionName name of the partition
     * @return a DEPartitionStats object containing the performance metrics
     */
    public final native DEPartitionStats getPartitionStats(String partitionName);

    /**
     * Clears all partition performance metrics.
     * 
     * <p>
     * This external call clears all the associated metrics for a partition,
     * resetting all counters to their default value.
     * </p>
     * 
     * @param partitionName name of the partition whose performance metrics are
     *                      reset.
     */
    public final native void clearPartitionStats(String partitionName);

    /**
     * Repartitions a single object.
     * 
     * <p>
     * This call repartitions a single instance of an object, using the
     * partition mapper of the object's class if there is one.
     * </p>
     * @param entity the object that is requested to repartition
     */
    public final native void repartitionObject(Object entity);

    /**
     * Gets the partition that contains an object.
     * 
     * <p>
     * This external call gets the local partition that contains an object. This 
     * can be used by a key mapper to remap other objects.
     * </p>
     * @param entity the object to find the partition mapping for
     * @return the partition name
     */
    public final native String getObjectPartition(Object entity);

    /**
     * Creates a new partition.
     * 
     * <p>
     * This external call creates a new partition to which objects can be 
     * added. The required and optional fields are 
     * noted in the DEProperties class documentation.
     * </p>
     * <p>
     * The replication type is to be named with each node, where each 
     * named node hosts a replica partition. This is done with DEReplicationType 
     * values.
     * </p>
     * @param partitionName name of the new partition
     * @param properties partition attributes
     * @param nodes list of nodes in the partition
     * @param replicationTypes the replication types corresponding to the list of nodes
     * @throws DENotActiveNode the node is not in a state that allows it to 
     *                        define a partition
     */
    public final native void definePartition(String partitionName,
            DEProperties properties, String nodes[],
            DEReplicationType replicationTypes[]) throws DENotActiveNode;

    /**
     * Updates an existing partition definition. 
     * <p>
     * This method allows the user to change the property values associated 
     * with a partition.
     * For details about how property values are used by the distribution engine 
     * refer to the notes for the DEProperties class.
     * </p>
     * @param partitionName the name of the partition
     * @param properties  the new properties that change may be applied
     * @throws DENodeMismatch thrown if a node does not allow for updating
     *                        some or all the parameters.
     * @throws DENotActiveNode the node is not in a state that allows it to 
     *                        update a partition (such as a node coming up 
     *                        or down at the same time as update is trying 
     *                        to run).
     */
    public final native void updatePartition(String partitionName,
            DEProperties properties) throws DENodeMismatch, DENotActiveNode;

    /**
     * Re-distributes objects in a cluster-wide partition.
     * 
     * <p>
     * <code>DEPartitionManager#migratePartition</code> allows objects to shift
     * to an additional node defined in a distributed partition.
     * </p>
     * <p>
     * Applying the changes using this method is slightly different than with 
     * DEPartitionManager#updatePartition, in that objects are migrated to new 
     * nodes in a cluster wide partition.
     * </p>
     * 
     * @param partitionName name of the partition we are going to migrate
     * @param properties partition properties to change and apply to this 
     *                   partition
     * @param nodes list of nodes in the partition
     * @param replicationTypes the replication types corresponding to the list of nodes
     * @throws DENotActiveNode the node is not in a state that allows it to 
     *                        migrate a partition
     */
    public final native void migratePartition(String partitionName,
            DEProperties properties, String nodes[],
            DEReplicationType replicationTypes[]) throws DENotActiveNode;

    /**
     * Replaces the partition mapper with a new one.
     * 
     * <p>
     * This external call changes the partition mapper and the audit type
     * applied to it.
     * </p>
     * 
     * @param partitionName the name of the partition
     * @param newMapper the new Mapper subclass instance to apply to the partition
     * @param audit name of the new audit type
     * @return the previous mapper, in case this is a temporary change.
     */
    public final native DEPartitionMapper setMapperAudit(String partitionName,
            DEPartitionMapper newMapper, DEMapperAudit audit);

    /**
     * Sets the notifier for a partition. 
     * 
     * <p>
     * This external call sets a custom notifier for a partition.
     * </p>
     * @param partitionName name of the partition to set the notifier for 
     * @param notifier the new notifier instance.
     */
    public final native void setNotifier(String partitionName,
            DEPartitionNotifier notifier);

    /**
     * Gets the number of member nodes in a given partition
     * <p>
     * This external call gets the number of nodes in a given partition.
     * </p>
     * 
     * @param partitionName name of the partition to query
     * @return number of nodes in the partition
     */
    public final native long getCardinality(String partitionName);

    /**
     * Waits for a node.
     * <p>
     * Blocks until the given node is available.
     * </p>
     * 
     * @param nodeName the name of the node wait on. 
     */
    public final native void waitForNode(String nodeName);

    /**
     * Gets the remote partition list for a node.
     * 
     * <p>
     * This external call gets the partition list for a remote node. The
     * partition list is then available by calling 
     * DEPartitionManager::getPartitions.
     * </p>
     * 
     * @param nodeName name of the node which is queried
     */
    public final native void getRemotePartitions(String nodeName);

    /**
     * Turns on or off partition trace. Used for debugging.
     * 
     * @param onOrOff the new state of tracing
     */
    public final native void debugTrace(boolean onOrOff);

    /**
     * Finds distributed objects by key.
     * 
     * @param objRequest describes the key and object type being requested
     */
    public final native void findObjectByKey(DEKeyObjectRequest objRequest);

    /**
     * Loads distributed objects by key or key range.
     * 
     * @param objRequest describes the keys and object type being requested
     */
    public final native void loadObjects(DELoadObjectRequest objRequest);
}
