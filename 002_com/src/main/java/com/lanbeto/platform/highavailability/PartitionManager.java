package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.ManagedClassError;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.disteng.DEDisableAction;
import com.lanbeto.platform.disteng.DEEnableAction;
import com.lanbeto.platform.disteng.DEMapperAudit;
import com.lanbeto.platform.disteng.DENodeMismatch;
import com.lanbeto.platform.disteng.DENotActiveNode;
import com.lanbeto.platform.disteng.DEPartition;
import com.lanbeto.platform.disteng.DEPartitionManager;
import com.lanbeto.platform.disteng.DEPartitionNotFound;
import com.lanbeto.platform.disteng.DEPartitionNotifier;
import com.lanbeto.platform.disteng.DEProperties;
import com.lanbeto.platform.disteng.DERemoteEnableAction;
import com.lanbeto.platform.disteng.DEReplicaAudit;
import com.lanbeto.platform.disteng.DEReplicationType;
import com.lanbeto.platform.disteng.DESparsePartitionAudit;
import com.lanbeto.platform.disteng.PartitionState;
import com.lanbeto.platform.disteng.PartitionStatus;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class provides the functionality of defining and querying persistence
 * partitions.
 * <P>
 * The PartitionManager cannot be created directly. Use the static methods to
 * define, retrieve and query the partitions on the node.
 * <p>
 * Object instances are mapped to their partitions based on the object's
 * PartitionMapper object. The mapper can be replaced with the
 * setMapper() call at run time.
 * <p>
 * For complete argument and exception information, refer to the appropriate
 * method description. For parameter descriptions, refer to the specific class 
 * definitions.
 */
@SuppressWarnings("deprecation")
public final class PartitionManager
{
    /**
     * This enum is used enumerate the actions taken when the node
     * is joining the cluster.
     */
    public enum EnableAction
    {
        /**
         * Instruct the partition manager to join the cluster with the local
         * partition data not modified.
         */
        JOIN_CLUSTER,
        
        /**
         * Instruct the partition manager to join the cluster with the local
         * partition data cleared/purged.
         */
        JOIN_CLUSTER_PURGE,
        
        /**
         * Instruct the partition manager to join the cluster with the local
         * partition data restored.
         */
        JOIN_CLUSTER_RESTORE
    };
    
    /**
     * This enum is used enumerate the actions taken when the node
     * is leaving the cluster.
     */
    public enum DisableAction
    {
        /**
         * Instruct the partition manager to leave the cluster after the 
         * distribution engine has completed audits of distributed data.
         */
        LEAVE_CLUSTER,

        /**
         * Instruct the partition manager to leave the cluster quickly,
         * skipping distributed data audits and other cleanup.
         */
        LEAVE_CLUSTER_FORCE
    };

    // Private constructor. There should be no instances of this class
    private PartitionManager()
    {}
    
    /**
     * Returns all defined partition which includes both local and remote 
     * partitions.
     * 
     * @return An array of Partition instances.
     */
    public static final Partition[] getPartitions()
    {
        // Each call builds a fresh array from the engine's current list, so edits to the returned
        // array never reach the partition definitions. An engine list with no entries gives an
        // empty array.
        DEPartitionManager pm = new DEPartitionManager();
        DEPartition[] dp = pm.getPartitions();

        Partition[] pa = new Partition[dp.length];

        for (int i = 0; i < dp.length; i++)
        {
            // Same conversion as in _getPartition: engine enums are mapped to the public ones and
            // the other fields pass through unchanged. Keep the two argument lists in step when
            // Partition's constructor changes.
            pa[i] = new Partition(dp[i].name,
                                  dp[i].nodes,
                                  dp[i].replicationTypeList,
                                  mapState(dp[i].state),
                                  mapStatus(dp[i].status),
                                  dp[i].lastUpdated,
                                  dp[i].forceReplication,
                                  dp[i].objectChunks,
                                  dp[i].numThreads,
                                  mapDESparseAudit(dp[i].sparseAudit),
                                  mapDEReplicaAudit(dp[i].replicaAudit),
                                  mapDERemoteEnableAction(dp[i].remoteEnableAction),
                                  dp[i].broadcastUpdates);
        }

        return pa;
    }
    
    /**
     * Returns the partition with the given name.
     * 
     * @param partitionName The name of the partition to return.
     * @return the partition with the given name.
     * @throws IllegalArgumentException The argument is illegal
     * @throws PartitionNotFound No Partition exists with the given name
     */
    public static final Partition getPartition(String partitionName)
            throws IllegalArgumentException, PartitionNotFound
    {
        // Validate the argument
        if (partitionName.isEmpty())
        {
            throw new IllegalArgumentException("partitionName cannot be empty");
        }

        // Only emptiness is checked here; a null name throws NullPointerException at isEmpty()
        // above.
        return _getPartition(partitionName);
    }
    
    /**
     * Returns the actual Partition object for a managed object.
     * 
     * @param obj The managed object whose partition is queried
     * @return An instance of the actual partition object
     * @throws ManagedClassError obj is not a lanbeto.platform.ManagedObject
     * @throws PartitionNotFound Object cannot be associated with a Partition
     */
    public static final Partition getObjectPartition(Object obj) 
            throws ManagedClassError, PartitionNotFound
    {
        // Validate that the argument is a managed object
        checkManagedObject(obj);

        DEPartitionManager pm = new DEPartitionManager();
        // The engine reports "no partition" as an empty string, which is turned into
        // PartitionNotFound below rather than passed on as a name.
        String partitionName = pm.getObjectPartition(obj);

        // An empty string if no partition found for the object

        if (partitionName.length() == 0)
        {
            throw new PartitionNotFound("No Partition exists for object '" + obj + "'");
        }

        // Return the actual object

        return _getPartition(partitionName);
    }

    /**
     * Re-computes the partition for a managed object instance.
     * 
     * The current in-memory locality is cleared and the object is then
     * repartitioned using the currently defined mapper.
     * 
     * @param obj The managed object to repartition
     * @throws ManagedClassError obj is not a lanbeto.platform.ManagedObject
     */
    public static final void repartitionInstance(Object obj)
            throws ManagedClassError
    {
        // Validate that the argument is a managed object
        checkManagedObject(obj);
        
        // The locality is reset by reflection on the public $m_locality field, because getField
        // only finds public fields. All four reflective failures are reported the same way, as
        // ManagedClassError carrying the original message.
        try
        {
            Field localityField = obj.getClass().getField("$m_locality");
            
            // Clear the locality attribute and repartition the object
            
            localityField.setByte(obj, (byte) 0);
        }
        catch (NoSuchFieldException ex)
        {
            throw new ManagedClassError(
                    "Clearing locality failed: " + ex.getMessage());
        }
        catch (SecurityException ex)
        {
            throw new ManagedClassError(
                    "Clearing locality failed: " + ex.getMessage());            
        }
        catch (IllegalArgumentException ex)
        {
            throw new ManagedClassError(
                    "Clearing locality failed: " + ex.getMessage());
        }
        catch (IllegalAccessException ex)
        {
            throw new ManagedClassError(
                    "Clearing locality failed: " + ex.getMessage());            
        }

        // Repartitioning runs only after the locality has been cleared, the order the method
        // contract describes; if clearing fails, no repartition is attempted.
        DEPartitionManager pm = new DEPartitionManager();
        pm.repartitionObject(obj);
    }
    
    /**
     * Define a new persisted partition with the given nodes. All nodes
     * use synchronous replication and the default partition properties.
     * <p>
     * The administrator is responsible for ensuring that definePartition()
     * is invoked on all nodes in the partition node list.
     * 
     * @param partitionName The name of the partition
     * @param nodes An array of partition nodes.
     * @throws IllegalArgumentException The arguments are illegal
     */
    @Deprecated
    public static final void definePartition(String partitionName, String[] nodes)
            throws IllegalArgumentException
    {
        // Validate the arguments
        if (partitionName.isEmpty())
        {
            throw new IllegalArgumentException("partitionName cannot be empty");
        }
        
        // Rejects an empty array, null or empty entries and duplicates before the replication list
        // is sized from it.
        validateNodeList(nodes);
        // One synchronous entry per node, so nodes and rtl have the same length and index i of
        // each describes the same node.
        DEReplicationType[] rtl = new DEReplicationType[nodes.length];
        
        for (int i = 0; i < rtl.length; i++)
        {
            rtl [i] = DEReplicationType.DataSynchronous;
        }

        DEProperties props = Partition.defaultDEProperties();
        
        definePartition(partitionName, props, nodes, rtl);
    }

    /**
     * Define a new persisted partition with the given nodes.
     * The administrator is responsible for ensuring that the partition has
     * been correctly defined on all nodes in the partition.
     * 
     * @param partitionName name of partition
     * @param restoreFromNode The node to restore from.
     * @param nodes An array of partition nodes.
     * @throws IllegalArgumentException The arguments is illegal
     * @throws NotActiveNode This node is not the active node
     */
    @Deprecated
    public static final void definePartition(String partitionName, String restoreFromNode, String[] nodes)
            throws IllegalArgumentException, NotActiveNode
    {
        // Validate the arguments
        if (restoreFromNode.isEmpty())
        {
            // restoreFromNode is checked before partitionName, so when both are empty the restore
            // message is the one reported.
            throw new IllegalArgumentException("restoreFromNode cannot be empty");
        }
        
        if (partitionName.isEmpty())
        {
            throw new IllegalArgumentException("partitionName cannot be empty");
        }

        validateNodeList(nodes);
        DEReplicationType[] rtl = new DEReplicationType[nodes.length];
        
        for (int i = 0; i < rtl.length; i++)
        {
            rtl [i] = DEReplicationType.DataSynchronous;
        }

        DEProperties props = Partition.defaultDEProperties();
        // Only the restore source differs from the default properties.
        props.restoreFromNode = restoreFromNode;
       
        definePartition(partitionName, props, nodes, rtl);
    }
    
    /**
     * Defines a new persisted partition with a single active node and zero or
     * more replica nodes.
     * 
     * @param partitionName name of partition
     * @param partitionProperties properties controlling partition behavior
     * @param activeNode name of active node for partition
     * @param replicas array of replicas
     * @throws IllegalArgumentException one or more null/empty arguments
     * @throws NotActiveNode This node is not the active node
     * @throws ResourceUnavailableException the partition could not be defined
	 */
    public static final void definePartition(String partitionName,
    		                                 Partition.Properties partitionProperties,
    		                                 String activeNode,
    		                                 ReplicaNode[] replicas)
        throws IllegalArgumentException, 
               NotActiveNode,
               ResourceUnavailableException
    {
    	// Validate the arguments
    	if (partitionName.isEmpty())
    	{
    		throw new IllegalArgumentException("partitionName cannot be empty");
    	}

        if (activeNode.isEmpty())
        {
    		throw new IllegalArgumentException("activeNode cannot be empty");
        }
        
        // Null entries must be rejected before the loop below reads replicas[i].nodeName. A null
        // array is accepted and means the active node alone.
        validateReplicaList(replicas);

        // Build a String array of nodes that includes both the active node
        // and the replica nodes (without duplication)

        int nodeLength = (replicas == null ? 1 : replicas.length + 1);
        // The active node goes at index 0 and replicas follow it. For example, two replicas give a
        // three-entry array, and a null replicas array gives one entry.
        String[] nodes = new String[nodeLength];
        
        nodes[Partition.ActiveNodeIndex] = activeNode;
        
        if (replicas != null)
        {
            for (int i = 0; i < replicas.length; i++)
            {
                assert i + 1 < nodeLength;
                nodes[i + 1] = replicas[i].nodeName;
            }
        }
        
        // Checking the combined list catches a replica that names the active node, or two replicas
        // naming the same node, as duplicates. A null or empty replica name is also rejected here.
        validateNodeList(nodes);

        // Construct an array of replication types based on the replicas,
        // with the active node always being synchronous
        
        DEReplicationType[] rtl = new DEReplicationType[nodes.length];
        
        // rtl is indexed like nodes: rtl[0] is the active node and rtl[i + 1] belongs to
        // replicas[i].
        rtl[Partition.ActiveNodeIndex] = DEReplicationType.DataSynchronous;
        
        if (replicas != null)
        {
        	for (int i = 0; i < replicas.length; i++)
        	{
        		// A replica with a null replicationType makes the switch in mapReplicationType
        		// throw NullPointerException.
        		rtl[i + 1] = mapReplicationType(replicas[i].replicationType);
        	}
        }
        
        DEProperties props = Partition.copyDEProperties(partitionProperties);

        definePartition(partitionName, props, nodes, rtl);
    }

    /**
     * Update the partition mapper responsible for mapping object instances
     * to a partition, using the default mapper properties.
     * 
     * @param managedClass managed class to have new mapper
     * @param partitionMapper the new PartitionMapper to be used
     * @throws com.lanbeto.platform.ManagedClassError managedClass is not Managed class
     * @throws NullPointerException the PartitionMapper argument is null
     */
    public static final void setMapper(Class<?> managedClass,
                                       PartitionMapper partitionMapper)
                  throws ManagedClassError
    {
        // Null properties select MapperIgnore, the same audit that a default
        // PartitionMapper.Properties carries.
        setMapper(managedClass, partitionMapper, null);
    }

    /**
     * Update the partition mapper responsible for mapping object instances
     * to a partition.
     * 
     * @param managedClass managed class to have new mapper
     * @param partitionMapper the new PartitionMapper to be used
     * @param mapperProperties the mapper properties, or null for the default audit
     * @return the mapper that was replaced
     * @throws com.lanbeto.platform.ManagedClassError managedClass is not Managed class,
     * or the mapper could not be set
     * @throws NullPointerException the PartitionMapper argument is null
     */
    public static final PartitionMapper setMapper(Class<?> managedClass,
                                                  PartitionMapper partitionMapper,
                                                  PartitionMapper.Properties mapperProperties)
                  throws ManagedClassError
    {
        try
        {
            // The class is checked before its name is used, so a non-managed class fails with
            // ManagedClassError and no mapper change is attempted. A failure to set the mapper is
            // also reported as ManagedClassError with the same message.
            checkManagedClass(managedClass);
            return setMapper(managedClass.getName(), partitionMapper, mapperProperties);
        }
        catch (ResourceUnavailableException ex)
        {
            throw new ManagedClassError(ex.getMessage());
        }
    }
    
    /**
     * Update the partition mapper responsible for mapping object instances
     * to a partition.
     * 
     * @param typeName managed class to have new mapper
     * @param partitionMapper the new PartitionMapper to be used
     * @param mapperProperties the mapper properties, or null for the default audit
     * @return the mapper that was replaced
     * @throws com.lanbeto.platform.ResourceUnavailableException the mapper could not be set
     * @throws NullPointerException the PartitionMapper argument is null
     */
    public static final PartitionMapper setMapper(String typeName,
                                                  PartitionMapper partitionMapper,
                                                  PartitionMapper.Properties mapperProperties)
                  throws ResourceUnavailableException
    {
        // A null mapper must not reach setMapperAudit, because there null requests clearing the
        // mapper (see clearMapper).
        if (partitionMapper == null)
        {
            throw new NullPointerException("partitionMapper cannot be null");
        }

        DEPartitionManager pm = new DEPartitionManager();
        DEMapperAudit audit = (mapperProperties == null) ?
                                  DEMapperAudit.MapperIgnore :
                                  mapAudit(mapperProperties.getAudit());
        
        // Returns the mapper that was registered for the type before this call, as handed back by
        // the engine.
        return (PartitionMapper) pm.setMapperAudit(typeName,
                                                   partitionMapper,
                                                   audit);
    }
    
    /**
     * Remove the current PartitionMapper for a specific type.
     * 
     * @param managedClass the type to be cleared
     * @throws ManagedClassError The mapper could not be cleared.
     */
    public static final void clearMapper(Class<?> managedClass) throws ManagedClassError
    {
        try
        {
            // Unlike setMapper, no managed-class check is made here. Only a failure to clear is
            // converted to ManagedClassError.
            clearMapper(managedClass.getName());
        }
        catch (ResourceUnavailableException ex)
        {
            throw new ManagedClassError(ex.getMessage());
        }
    }

    /**
     * Remove the current PartitionMapper for a specific type.
     * 
     * @param typeName the type name to be cleared
     * @throws ResourceUnavailableException The mapper could not be cleared.
     */
    public static final void clearMapper(String typeName) throws ResourceUnavailableException
    {
        DEPartitionManager pm = new DEPartitionManager();
        // A null mapper is how clearing is requested. This is the only path that passes null,
        // since setMapper rejects it.
        pm.setMapperAudit(typeName, null, DEMapperAudit.MapperIgnore);
    }

    /**
     * Checks whether the class is partitioned.
     * 
     * @param managedClass The class to check
     * @return true if the class is partitioned, otherwise false.
     * @deprecated Use {@link ManagedObject#isPartitioned} instead.
     */
    @Deprecated
    public static final boolean isPartitioned(Class<?> managedClass)
    {
        return ManagedObject.isPartitioned(managedClass);
    }

    /**
     * Enables all partitions defined on this node.
     * 
     * @throws NodeMismatch $nodename differs from the system's node name
     * @throws ResourceUnavailableException Distribution Services is not running
     * @param enableAction - Corresponding action to take on enabling partitions.
     * 
     */
    public static final void enablePartitions(EnableAction enableAction)
        throws NodeMismatch, ResourceUnavailableException
    {
        DEPartitionManager pm = new DEPartitionManager();
        
        try
        {
            // Only DENodeMismatch is converted; other engine failures propagate as thrown.
            pm.enablePartitions(mapEnable(enableAction));
        }
        catch(DENodeMismatch ex)
        {
            throw new NodeMismatch(ex.errMsg);
        }
    }
    
    /**
     * Disables all partitions defined on this node.
     * 
     * @throws ResourceUnavailableException Distribution Services is not running
     * @param disableAction - Corresponding action to take on disabling partitions.
     */
    public static final void disablePartitions(DisableAction disableAction)
            throws ResourceUnavailableException
    {
        DEPartitionManager pm = new DEPartitionManager();
        pm.disablePartitions(mapDisable(disableAction));
    }
    
    /**
     * Waits for audit of the remote node to complete.
     * 
     * @param remoteNode The node to wait for
     * @throws ResourceUnavailableException No auditing has been requested
     */
    public static final void waitForNode(String remoteNode) 
            throws ResourceUnavailableException
    {
        DEPartitionManager pm = new DEPartitionManager();
        pm.waitForNode(remoteNode);
    }

    /**
     * Refresh the definition of partitions defined on the specific remote node.
     * 
     * @param remoteNode The node to get partitions from
     * @throws ResourceUnavailableException Distribution Services is not running
     */
    public static final void getRemotePartitions(String remoteNode)
            throws ResourceUnavailableException
    {
        DEPartitionManager pm = new DEPartitionManager();
        pm.getRemotePartitions(remoteNode);
    }
    
    // Module initialization called by static initializer

    private static final void initialize()
    {
        // The null check makes the registration run once. It is reached from the static
        // initializer when the class is loaded.
        if (m_logger == null)
        {
            // Register HA package logger
            m_logger = new DistributionLogger();
            LogManager lm = LogManager.getLogManager();
            lm.addLogger(m_logger);
            
            // Register the distributed query implementation.
            ManagedObject.setDistributedQuery(new DistributedQuery());
        }
    }
    
    // Update a persisted partition that has already been defined.

    static final void updatePartition(String existingPartition,
                                      DEProperties props)
            throws NodeMismatch, NotActiveNode
    {
        DEPartitionManager pm = new DEPartitionManager();

        try
        {
            // Engine exceptions are rethrown as the public types, keeping the engine's message
            // text.
            pm.updatePartition(existingPartition, props);
        }
        catch (DENodeMismatch ex)
        {
            throw new NodeMismatch(ex.errMsg);
        }
        catch (DENotActiveNode ex)
        {
            throw new NotActiveNode(ex.errMsg);
        }
    }
    
    // Move one partition from one node to another

    static final void migratePartition(String partitionName,
                                       DEProperties props, 
                                       String[] nodes,
                                       DEReplicationType[] rtl)
            throws NotActiveNode
    {
        DEPartitionManager pm = new DEPartitionManager();

        try
        {
            pm.migratePartition(partitionName, props, nodes, rtl);
        }
        catch (DENotActiveNode ex)
        {
            throw new NotActiveNode(ex.errMsg);
        }
    }
    
    // Set the notification on the named partition.

    static final void setNotifier(String partitionName,
            PartitionNotifier notifier)
            throws PartitionNotFound
    {
        // The engine calls the Notifier wrapper, which converts engine states to Partition.State
        // before forwarding them to the user's notifier.
        Notifier n = new Notifier(notifier);
        DEPartitionManager pm = new DEPartitionManager();

        pm.setNotifier(partitionName, n);
    }

    // Validate that no entry of the provided replica array is null.

    static void validateReplicaList(ReplicaNode[] replicas) throws IllegalArgumentException
    {
        // A null array is allowed and means no replicas; only null entries are rejected. Node
        // names are checked later by validateNodeList.
        if (replicas != null)
        {
            for (int i = 0; i < replicas.length; i++)
            {
                ReplicaNode r = replicas[i];
                
                if (r == null)
                {
                    throw new IllegalArgumentException("Replica entry at index " + i + " cannot be empty");
                }
            }
        }
    }
    
    // Validate the provided node array for uniqueness.

    static void validateNodeList(String[] nodes) throws IllegalArgumentException
    {
        HashSet<String> nodeSet = new HashSet<String>();
        
        // A null array throws NullPointerException here. An empty one is rejected before any entry
        // is examined.
        if (nodes.length == 0)
        {
            throw new IllegalArgumentException("The node array must have at least one entry");        	
        }
        
        for (int i = 0; i < nodes.length; i++)
        {
            String node = nodes[i];
            
            if (node == null || node.isEmpty())
            {
                throw new IllegalArgumentException("Node entry at index " + i + " cannot be empty");
            }
            
            // Uniqueness uses String equality, so names that differ only in case count as
            // different nodes.
            if (nodeSet.contains(node))
            {
                throw new IllegalArgumentException("Node entry " + node + " at index " + i + " is a duplicate. All nodes must be unique");
            }
            
            nodeSet.add(node);
        }
    }

    // Find the partition with the given name on the node. The _getPartition
    // method performs no argument validation; callers must not pass an
    // empty partition name.

    private static Partition _getPartition(String partitionName)
            throws PartitionNotFound
    {
        // The assert only fires with assertions enabled; otherwise an empty name goes straight to
        // the engine.
        assert !partitionName.isEmpty();
        
        DEPartitionManager pm = new DEPartitionManager();

        try
        {
            DEPartition p = pm.getPartition(partitionName);
            
            return new Partition(p.name,
                                 p.nodes,
                                 p.replicationTypeList,
                                 mapState(p.state),
                                 mapStatus(p.status),
                                 p.lastUpdated,
                                 p.forceReplication,
                                 p.objectChunks,
                                 p.numThreads,
                                 mapDESparseAudit(p.sparseAudit),
                                 mapDEReplicaAudit(p.replicaAudit),
                                 mapDERemoteEnableAction(p.remoteEnableAction),
                                 p.broadcastUpdates);
        }
        catch (DEPartitionNotFound ex)
        {
            throw new PartitionNotFound(ex.errMsg);
        }
    }

    // Notifier class
    
    private static class Notifier
            extends DEPartitionNotifier
    {
        @Override
        public void stateChange(String partitionName,
                                PartitionState oldState,
                                PartitionState newState)
        {
            // If the notifier has already been deleted, delete ourselves
            if (ManagedObject.isEmpty(m_partitionNotifier))
            {
                // Once the user's notifier has been deleted, the wrapper deletes itself on the
                // next state change instead of forwarding. Nothing further is delivered.
                ManagedObject.delete(this);
            }
            else
            {
                m_partitionNotifier.stateChange(partitionName,
                        mapState(oldState),
                        mapState(newState));
            }
        }

        Notifier(PartitionNotifier partitionNotifier)
        {
            m_partitionNotifier = partitionNotifier;
        }

        /**
         * The only link to the user's notifier; it is checked for deletion on every callback.
         */
        PartitionNotifier m_partitionNotifier;
    }

    // Define a partition on the local node using the DEPartitionManager API

    private static void definePartition(String partitionName,
                                        DEProperties props,
                                        String[] nodes,
                                        DEReplicationType[] rtl) throws NotActiveNode
    {
        DEPartitionManager pm = new DEPartitionManager();

        try
        {
            pm.definePartition(partitionName, props, nodes, rtl);
        }
        catch (DENotActiveNode ex)
        {
            throw new NotActiveNode(ex.errMsg);
        }
    }

    // The following methods are used to map the distribution engine
    // enumerations to the partition definitions and back.
    
    private static Partition.State mapState(PartitionState state)
    {
        // Every mapping switch below treats its last value as the default branch. The assert only
        // runs with assertions enabled, so without them any unlisted value maps to that default. A
        // null argument throws NullPointerException at the switch.
        Partition.State s;
        switch (state)
        {
        case PartitionInitial:
            s = Partition.State.INITIAL;
            break;
        case PartitionActive:
            s = Partition.State.ACTIVE;
            break;
        case PartitionUpdating:
            s = Partition.State.UPDATING;
            break;
        case PartitionMigrating:
            s = Partition.State.MIGRATING;
            break;
        case PartitionReplicating:
            s = Partition.State.REPLICATING;
            break;
        default:
            assert state == PartitionState.PartitionUnavailable;
            s = Partition.State.UNAVAILABLE;
            break;
        }

        return s;
    }

    private static Partition.Status mapStatus(PartitionStatus status)
    {
        Partition.Status s;
        switch (status)
        {
        case LocalDisabled:
            s = Partition.Status.LOCAL_DISABLED;
            break;

        case LocalDefined:
            s = Partition.Status.LOCAL_DEFINED;
            break;

        case LocalEnabled:
            s = Partition.Status.LOCAL_ENABLED;
            break;

        case RemoteDefined:
            s = Partition.Status.REMOTE_DEFINED;
            break;
            
        default:
            assert status == PartitionStatus.RemoteEnabled;
            s = Partition.Status.REMOTE_ENABLED;
            break;
        }

        return s;
    }

    static DEEnableAction mapEnable(EnableAction enableAction)
    {
        DEEnableAction e;
        switch (enableAction)
        {
        case JOIN_CLUSTER:
            e = DEEnableAction.JoinCluster;
            break;
        case JOIN_CLUSTER_PURGE:
            e = DEEnableAction.JoinClusterPurge;
            break;
        default:
            assert enableAction == EnableAction.JOIN_CLUSTER_RESTORE;
            e = DEEnableAction.JoinClusterRestore;
            break;
        }
        return e;
    }

    static DEDisableAction mapDisable(DisableAction disableAction)
    {
        DEDisableAction e;
        switch (disableAction)
        {
        case LEAVE_CLUSTER:
            e = DEDisableAction.LeaveCluster;
            break;
        default:
            assert disableAction == DisableAction.LEAVE_CLUSTER_FORCE;
            e = DEDisableAction.LeaveClusterForce;
            break;
        }
        return e;
    }

    static DEReplicationType mapReplicationType(ReplicaNode.ReplicationType replicationType)
    {
        DEReplicationType rt;
        switch (replicationType)
        {
        case SYNCHRONOUS:
            rt = DEReplicationType.DataSynchronous;
            break;
            
        default:
            assert replicationType == ReplicaNode.ReplicationType.ASYNCHRONOUS;
            rt = DEReplicationType.DataAsynchronous;
            break;
        }
        
        return rt;
    }
    
    static ReplicaNode.ReplicationType mapDEReplicationType(DEReplicationType rt)
    {
        ReplicaNode.ReplicationType replicationType;
        switch (rt)
        {
        case DataSynchronous:
            replicationType = ReplicaNode.ReplicationType.SYNCHRONOUS;
            break;
            
        default:
            assert rt == DEReplicationType.DataAsynchronous;
            replicationType = ReplicaNode.ReplicationType.ASYNCHRONOUS;
            break;
        }
        
        return replicationType;
    }
    
    static DESparsePartitionAudit mapSparseAudit(Partition.Properties.SparseAudit sparseAudit)
    {
        DESparsePartitionAudit spa;
        switch (sparseAudit)
        {
        case VERIFY_NODE_LIST:
            spa = DESparsePartitionAudit.VerifyNodeList;
            break;
            
        default:
            assert sparseAudit == Partition.Properties.SparseAudit.IGNORE_NODE_LIST;
            spa = DESparsePartitionAudit.IgnoreNodeList;
            break;
        }
        
        return spa;
    }

    static Partition.Properties.SparseAudit mapDESparseAudit(DESparsePartitionAudit sparseAudit)
    {
        Partition.Properties.SparseAudit spa;
        switch (sparseAudit)
        {
        case VerifyNodeList:
            spa = Partition.Properties.SparseAudit.VERIFY_NODE_LIST;
            break;
            
        default:
            assert sparseAudit == DESparsePartitionAudit.IgnoreNodeList;
            spa = Partition.Properties.SparseAudit.IGNORE_NODE_LIST;
            break;
        }
        
        return spa;
    }
    
    static DEReplicaAudit mapReplicaAudit(Partition.Properties.ReplicaAudit replicaAudit)
    {
        DEReplicaAudit ra;
        switch (replicaAudit)
        {
        case IGNORE_REPLICA:
            ra = DEReplicaAudit.ReplicaIgnore;
            break;
            
        case DISCARD_REPLICA:
            ra = DEReplicaAudit.ReplicaDiscard;
            break;
            
        default:
            assert replicaAudit == Partition.Properties.ReplicaAudit.WAIT_ACTIVE;
            ra = DEReplicaAudit.ReplicaWaitActive;
            break;
        }
        
        return ra;
    }
    
    static Partition.Properties.ReplicaAudit mapDEReplicaAudit(DEReplicaAudit replicaAudit)
    {
        Partition.Properties.ReplicaAudit ra;
        switch (replicaAudit)
        {
        case ReplicaIgnore:
            ra = Partition.Properties.ReplicaAudit.IGNORE_REPLICA;
            break;
            
        case ReplicaDiscard:
            ra = Partition.Properties.ReplicaAudit.DISCARD_REPLICA;
            break;
            
        default:
            assert replicaAudit == DEReplicaAudit.ReplicaWaitActive;
            ra = Partition.Properties.ReplicaAudit.WAIT_ACTIVE;
            break;
        }
        
        return ra;
    }
    
    static DERemoteEnableAction mapRemoteEnableAction(Partition.Properties.RemoteEnableAction remoteEnableAction)
    {
        DERemoteEnableAction rea;
        switch (remoteEnableAction)
        {
        case ENABLE_PARTITION:
            rea = DERemoteEnableAction.EnablePartition;
            break;
            
        default:
            assert remoteEnableAction == Partition.Properties.RemoteEnableAction.LEAVE_DISABLED;
            rea = DERemoteEnableAction.LeaveDisabled;
            break;
        }
        
        return rea;
    }

    static Partition.Properties.RemoteEnableAction mapDERemoteEnableAction(DERemoteEnableAction remoteEnableAction)
    {
        Partition.Properties.RemoteEnableAction rea;
        switch (remoteEnableAction)
        {
        case EnablePartition:
            rea = Partition.Properties.RemoteEnableAction.ENABLE_PARTITION;
            break;

        default:
            assert remoteEnableAction == DERemoteEnableAction.LeaveDisabled;
            rea = Partition.Properties.RemoteEnableAction.LEAVE_DISABLED;
            break;
        }

        return rea;
    }

    private static DEMapperAudit mapAudit(PartitionMapper.Properties.Audit audit)
    {
        DEMapperAudit e;
        switch (audit)
        {
        case VERIFY_PARTITIONING:
        // Both spellings give the same engine audit, so callers still using the deprecated
        // constant keep verification.
        case VERIFY_PARTIONING: // deprecated spelling
            e = DEMapperAudit.MapperVerify;
            break;
        case VERIFY_DEFER_INSTALL:
            e = DEMapperAudit.MapperDefer;
            break;
        default:
            assert audit == PartitionMapper.Properties.Audit.IGNORE_PARTITIONING;
            e = DEMapperAudit.MapperIgnore;
            break;
        }
        return e;
    }
    
    // Verifies that an Object is managed
    
    private static void checkManagedObject(Object obj) 
    {
        if (!ManagedObject.isManaged(obj))
        {
            throw new ManagedClassError("class " + obj.getClass().getName()
                                        + " is not a Managed class.");
        }
    }
    
    // Verifies that a class is managed

    private static void checkManagedClass(Class<?> klass) 
    {
        if (!ManagedObject.isManagedClass(klass))
        {
            throw new ManagedClassError("class " + klass.getName()
                                        + " is not a Managed class.");
        }
    }
    
    // The Logger sub-class that enables distribution debug tracing.
    
    private static class DistributionLogger
            extends Logger
    {
        DistributionLogger()
        {
            // Named after the package, so logging configuration for that name applies to this
            // logger. Tracing starts disabled until setLevel is called.
            super("com.lanbeto.platform.highavailability", null);
            m_enabled = false;
        }
        
        /**
         * Sets the log level on the DistributionLogger. If the log level is 
         * FINEST or lower, debug tracing is enabled. For all other
         * log levels, debug tracing is disabled.
         */
        @Override
        public void setLevel(Level level)
        {
            super.setLevel(level);
            
            // A null level, meaning inherit from the parent, leaves the tracing flag and the
            // engine setting unchanged.
            if (level != null)
            {
                // FINEST is 300, so FINEST and ALL enable tracing, while FINER (400) and every
                // higher level disable it.
                m_enabled = (level.intValue() <= Level.FINEST.intValue());
            
                // The engine call is made inside a transaction: the caller's if one is active,
                // otherwise a new one created here.
                if (Transaction.isActive())
                {
                    debugTrace();
                }
                else
                {
                    new Transaction("DistributionLogger")
                    {

                        @Override
                        protected void run() throws Transaction.Rollback
                        {
                            debugTrace();
                        }
                    }.execute();
                }
            }
        }
        
        private void debugTrace()
        {
            DEPartitionManager pm = new DEPartitionManager();
            pm.debugTrace(m_enabled);
        }
        
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder("DistributionLogger: ");
            sb.append("debug tracing is ");
            sb.append(m_enabled ? "enabled" : "disabled");
            return sb.toString();
        }
        
        private boolean m_enabled;
    }
    
    /**
     * The static reference keeps the logger reachable, since LogManager holds registered loggers
     * only weakly. It stays null until initialize() runs, which is what limits registration to
     * once.
     */
    private static DistributionLogger m_logger;
    
    // Static initializer
    
    static
    {
        // Runs at class load, so the first use of any static method here registers the logger and
        // the distributed query.
        initialize();
    }
}
