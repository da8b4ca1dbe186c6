package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.disteng.DENodeMismatch;
import com.lanbeto.platform.disteng.DEPartitionBroadcast;
import com.lanbeto.platform.disteng.DEPartitionManager;
import com.lanbeto.platform.disteng.DEPartitionStats;
import com.lanbeto.platform.disteng.DEProperties;
import com.lanbeto.platform.disteng.DERemoteEnableAction;
import com.lanbeto.platform.disteng.DEReplicaAudit;
import com.lanbeto.platform.disteng.DEReplicationType;
import com.lanbeto.platform.disteng.DESparsePartitionAudit;

import java.util.Date;

/** Partition contains the state of a partition, its properties, and provides
  * methods to modify them.
  */
public final class Partition
{
    /**
     * <code>Partition.State</code> represents the state of the partition
     * across all nodes where the partition is defined.
     */
    public enum State
    {
        /** Partition replication was interrupted or a migration failed */
        INITIAL,
        /** Partition is active */
        ACTIVE,
        /** Partition is changing schema versions */
        UPDATING,
        /** Partition is changing active node or replica node list */
        MIGRATING,
        /** Partition is using legacy replication to start ASYNC or DATA_SYNCHRONOUS
          * replication */
        REPLICATING,
        /** Partition is unavailable on all nodes */
        UNAVAILABLE;
    }

    /** <code>Status</code> represents the status of the partition state on the
      * current node.
      */
    public enum Status
    {
        /** Local state only, disabled on this node */
        LOCAL_DISABLED,
        /** Local state only, defined on this node */
        LOCAL_DEFINED,
        /** Local state only, enabled on this node */
        LOCAL_ENABLED,
        /** Remote state only, defined on this node */
        REMOTE_DEFINED,
        /** Remote state only, enabled on this node */
        REMOTE_ENABLED;
    }

    /**
     * <code>Partition.Properties</code> contains various replication properties
     * of a partition.
     */
    public static final class Properties
    {
        /** SparseAudit specifies the checks that are performed
          * when a dead node returns to service, resulting in a partition
          * having too many active nodes.
          * The default value is VerifyNodeList. */
        public enum SparseAudit
        {
            /** Verify that the active and replica node list have not changed
              * while the dead node was away. If the lists of nodes are different
              * then set the partition state to inactive. */
            VERIFY_NODE_LIST,
            /** Do not check whether the active and replica lists have changed
              * while the dead node was away. */
            IGNORE_NODE_LIST
        }

        /** ReplicaAudit specifies the action to take when a
          * replica node restarts while it is believed to be active
          * still. The default action is WaitActive. */
        public enum ReplicaAudit
        {
            /** Wait until the replication engine aware of the dead node knows
              * that the dead node has transitioned back to live before proceeding.
              * This allows the database on the replica to shutdown cleanly before
              * proceeding.
              */
            WAIT_ACTIVE,
            /** Discard the contents of the replica, presumably because it is stale.
              */
            DISCARD_REPLICA,
            /** Leave the replica as isolated and potentially stale, but do not
              * perform any action other than log a message that this has happened.
              */
            @Deprecated IGNORE_REPLICA
        }

        /** RemoteAction specifies the action to take after a
          * partition defined on the local node is remotely enabled
          * The default action is EnablePartition.
          */
        public enum RemoteEnableAction
        {
            /** Enable the local partition instance when the remote partition
              * instance is enabled. */
            ENABLE_PARTITION,
            /** Leave the local partition instance disabled when the remote
              * partition instance is enabled. */
            LEAVE_DISABLED
        }


        /** Set the node to restore from when this is an in-memory partition
          * Defaults to no restore.
          * @param nodeName Node to restore from.
          * @throws IllegalArgumentException nodeName is the empty string
          */
        public void restoreFromNode(String nodeName) throws IllegalArgumentException
        {
            // A null nodeName throws NullPointerException here, not IllegalArgumentException. Only
            // the empty string is rejected as an argument error.
            if(nodeName.isEmpty())
                throw new IllegalArgumentException("nodeName cannot be empty");

            // Stays null until set. Null means no restore node and is passed through unchanged by
            // copyDEProperties.
            m_restoreFromNode = nodeName;
        }

        /** Return the name of the node the partition will be restored
          * from when restartmode is restore.
          */
        public final String getRestoreFromNode()
        {
            return m_restoreFromNode;
        }

        /** If the force replication property is set, then all replicas
         *  are destroyed and recreated when the partition is updated.
         *  Default is false;
         *  @param enabled If true, replica recreate is forced.
         */
        public void forceReplication(boolean enabled)
        {
            m_forceReplication = enabled;
        }

        /** Get the state of the force replication property.
         *  @return Returns true if the replica has been forced to recreate.
         */
        public final boolean getForceReplication()
        {
            return m_forceReplication;
        }

        /** Set the number of objects that locked per transaction.
          * Default is 1000 objects locked per transaction.
          * @param objectsLockedPerTransaction Number of objects locked per transaction.
          * @throws IllegalArgumentException an invalid object chunk size is specified
          */
        public void setObjectsLockedPerTransaction(long objectsLockedPerTransaction)
        {
            // Zero is accepted; only negative counts are rejected. Contrast setNumberOfThreads,
            // whose minimum is 1.
            if(objectsLockedPerTransaction < 0)
                throw new IllegalArgumentException("invalid objectsLockedPerTransaction: "
                                                       + objectsLockedPerTransaction);
            m_objectsLockedPerTransaction = objectsLockedPerTransaction;
        }

        /** Gets the number of objects that are locked per transaction
          * Default is 1000 objects locked per transaction.
          */
        public final long getObjectsLockedPerTransaction()
        {
            return m_objectsLockedPerTransaction;
        }

        /** Set the number of threads to use when audit or migrate the
          * the partition.
          * Default is 1 - single threaded.
          * @param numberOfThreads Number of threads to use;
          * @throws IllegalArgumentException an invalid thread count is specified
          */
        public void setNumberOfThreads(long numberOfThreads)
        {
            // The minimum is 1, so zero and negative thread counts both throw.
            if(numberOfThreads < 1)
                throw new IllegalArgumentException("invalid numberOfThreads: "
                                                       + numberOfThreads);
            m_numberOfThreads = numberOfThreads;
        }

        /** Gets the number of threads used to audit the partition
          * Default is 1 - single threaded.
          */
        public final long getNumberOfThreads()
        {
            return m_numberOfThreads;
        }

        /** Set the action taken for SparseAudit.
          * Default is VerifyNodeList.
          * @param sparseAudit Action to take for sparse partition.
          */
        public void setSparseAudit(SparseAudit sparseAudit)
        {
            m_sparseAudit = sparseAudit;
        }

        /** Gets the action taken for SparseAudit.
          * @return Action to take.
          */
        public final SparseAudit getSparseAudit()
        {
            return m_sparseAudit;
        }

        /** Set the action taken for ReplicaAudit.
          * Default is WaitActive.
          * @param replicaAudit Action to take for live node on replica list.
          */
        public void setReplicaAudit(ReplicaAudit replicaAudit)
        {
            m_replicaAudit = replicaAudit;
        }

        /** Gets the action taken for ReplicaAudit.
          * Default is WaitActive.
          */
        public final ReplicaAudit getReplicaAudit()
        {
            return m_replicaAudit;
        }

        /** Sets the action taken after a remote enable is received
         *  Default is EnablePartition.
         * @param remoteEnableAction Action to take after remote enable is received
         */
        public void setRemoteEnableAction(RemoteEnableAction remoteEnableAction)
        {
            m_remoteEnableAction = remoteEnableAction;
        }

        /** Gets the action takes after a remote partition is enabled.
          * Default is EnablePartition.
          */
        public final RemoteEnableAction getRemoteEnableAction()
        {
            return m_remoteEnableAction;
        }

        /** Set whether updates are broadcast for this partition. By default, all
         *  updates are broadcast. When the database is being restored, this parameter
         *  allows updates for the partition to not broadcast the restored objects to
         *  all nodes.
         *  @param broadcastUpdates If true, updates are broadcast.
         */
        public void broadcastUpdates(boolean broadcastUpdates)
        {
            // Once this is called, the value is always explicit. The BroadcastDefault set by the
            // field initializer cannot be restored through this setter.
            m_broadcastUpdates = 
                (broadcastUpdates ? DEPartitionBroadcast.BroadcastEnabled
                                  : DEPartitionBroadcast.BroadcastDisabled);
        }

        /** Get whether updates are broadcast for this partition.
         *  @return Returns true if updates are broadcast.
         */
        public final boolean getBroadcastUpdates()
        {
            // BroadcastDefault also reports true, because only an explicit BroadcastDisabled
            // yields false.
            return (m_broadcastUpdates != DEPartitionBroadcast.BroadcastDisabled);
        }

        /** Constructor for internal use */
        Properties(boolean isReplicate,
                   long objectChunks,
                   long numThreads,
                   SparseAudit sparseAudit,
                   ReplicaAudit replicaAudit,
                   RemoteEnableAction remoteEnableAction,
                   DEPartitionBroadcast broadcastUpdates)
        {
            // The restore node is not a constructor argument. Properties built here, including
            // those from Partition.getProperties, always have a null restore node.
            m_forceReplication = isReplicate;
            m_objectsLockedPerTransaction = objectChunks;
            m_numberOfThreads = numThreads;
            m_sparseAudit = sparseAudit;
            m_replicaAudit = replicaAudit;
            m_remoteEnableAction = remoteEnableAction;
            m_broadcastUpdates = broadcastUpdates;
        }

        /** Default Constructor */
        public Properties()
        {
        }

        /**
         * These fields are package-private so that copyDEProperties can read them directly. The
         * initializers give a default-constructed Properties the Partition.Default* values.
         */
        boolean m_forceReplication = false;
        long m_objectsLockedPerTransaction = DefaultObjectsLockedPerTransaction;
        long m_numberOfThreads = DefaultNumberOfThreads;
        SparseAudit m_sparseAudit = DefaultSparseAudit;
        ReplicaAudit m_replicaAudit = DefaultReplicaAudit;
        RemoteEnableAction m_remoteEnableAction = DefaultRemoteEnableAction;
        /**
         * This tri-state is kept rather than a boolean, so "never set" stays distinguishable from
         * enabled when passed on to DEProperties.
         */
        DEPartitionBroadcast m_broadcastUpdates = DEPartitionBroadcast.BroadcastDefault;
        String m_restoreFromNode = null;
    }

    /**
     * Partition.Statistics provides read and write statistics.
     */
    public final static class Statistics
    {
        /** Number of objects created in partition replicas through replication */
        public long createCount;

        /** Number of updates applied to objects in partition replicas
         *  through replication
         */
        public long updateCount;

        /** Number of objects destroyed in partition replicas through replication */
        public long deleteCount;

        /** Number of create operations on partition replicas that failed */
        public long createFailures;

        /** Number of update operations on partition replicas that failed */
        public long updateFailures;

        /** Number of delete operations on partition replicas that failed */
        public long deleteFailures;

        /** Number of create operations on partition replicas by asynchronous
         *  replication that failed */
        public long asyncCreateFailures;

        /** Number of update operations on partition replicas by asynchronous
         * replication that failed */
        public long asyncUpdateFailures;

        /** Number of delete operations on partition replicas by asynchronous
         * replication that failed */
        public long asyncDeleteFailures;

        /** Create statistics from DEPartitionStats */
        Statistics(DEPartitionStats stats)
        {
            // A snapshot copied field by field. Later replication activity does not change an
            // existing Statistics object.
            createCount = stats.createCount;
            updateCount = stats.updateCount;
            deleteCount = stats.deleteCount;
            createFailures = stats.createFailures;
            updateFailures = stats.updateFailures;
            deleteFailures = stats.deleteFailures;
            asyncCreateFailures = stats.asyncCreateFailures;
            asyncUpdateFailures = stats.asyncUpdateFailures;
            asyncDeleteFailures = stats.asyncDeleteFailures;
        }

        /**
         * This makes the package constructor from DEPartitionStats the only way to obtain an
         * instance.
         */
        private Statistics()
        {
        }
    }


    /**
     * Default action for {@link Partition.Properties#setSparseAudit}
     */
    public static final Properties.SparseAudit DefaultSparseAudit = Properties.SparseAudit.VERIFY_NODE_LIST;
    /**
     * Default action for {@link Partition.Properties#setReplicaAudit}
     */
    public static final Properties.ReplicaAudit DefaultReplicaAudit = Properties.ReplicaAudit.WAIT_ACTIVE;

    /**
     * Default action for {@link Partition.Properties#setRemoteEnableAction}
     */
    public static final Properties.RemoteEnableAction DefaultRemoteEnableAction =
        Properties.RemoteEnableAction.ENABLE_PARTITION;

    /**
     * Default Active Node Index in node list
     */
    public static final int ActiveNodeIndex = 0;
    /**
     * Default number of objects per transaction
     */
    public static final long DefaultObjectsLockedPerTransaction = 1000;
    /**
     * Default number of threads to migrate a partition
     */
    public static final long DefaultNumberOfThreads = 1;

    /** Return the name of the partition */
    public final String getName()
    {
        return m_name;
    }

    /** Get the active node where the partition is defined.
      * @return Name of the active node in the partition definition.
      */
    public final String getActiveNode()
    {
        // Index 0 always holds the active node. The assert runs only with assertions enabled;
        // otherwise an empty list fails with ArrayIndexOutOfBoundsException.
        assert(m_nodes.length >= 1);
        return m_nodes[ActiveNodeIndex];
    }

    /** Get the replica nodes where the partition is defined.
      * @return Name of all replica nodes in the partition definition.
      */
    public final String[] getReplicaNodes()
    {
        assert(m_nodes.length >= 1);
        // This returns a new array of every entry after the active node. For example, {A, B, C}
        // gives {B, C}. A single-node list gives an empty array.
        String []replicas = new String[m_nodes.length - 1];
        for(int i = 0; i < m_nodes.length - 1; i++)
        {
            replicas[i] = m_nodes[i + 1];
        }
        return replicas;
    }

    /** Get all of the nodes the partition is defined on.
      * @return Name of every node in the partition definition.
      */
    public final String[] getNodeList()
    {
        // This is the stored array itself, not a copy. The active node is at index 0, and changes
        // made through the returned array are seen by later calls.
        return m_nodes;
    }

    /** Return the state of the partition on all nodes where it is defined */
    public final State getCurrentState()
    {
        return m_currentState;
    }

    /** Return the state of the partition on the current node */
    public final Status getCurrentStatus()
    {
        return m_currentStatus;
    }

    /** Return a partition replica
      * @param idx Index in the replica node list to return (0 thru n-1)
      * @return replica partition replica.
      * @throws IndexOutOfBoundsException if the value of idx is not valid
      */
    public final ReplicaNode getReplicaNode(int idx)
        throws IndexOutOfBoundsException
    {
        // Only negative values are checked here. An idx of the replica count or more fails on the
        // array access with ArrayIndexOutOfBoundsException, a subclass of
        // IndexOutOfBoundsException.
        if(idx < 0)
            throw new java.lang.IndexOutOfBoundsException(Integer.toString(idx));

        // idx counts replicas only, so 1 is added to skip the active node. For example, with nodes
        // {A, B, C}, idx 1 returns C. m_replicationTypes is parallel to m_nodes and is indexed the
        // same way.
        return new ReplicaNode(m_nodes[idx + 1],
                               PartitionManager.mapDEReplicationType(m_replicationTypes[idx + 1]));
    }

    /** Return a partition replica by specifying the node it resides on.
      * @param nodeName Name of the replica node to return
      * @return replica partition replica or null if it does not exist.
      * @throws IllegalArgumentException nodeName contains an empty string.
      */
    public final ReplicaNode getReplicaNode(String nodeName)
        throws IllegalArgumentException
    {
        // A null nodeName throws NullPointerException here rather than IllegalArgumentException.
        if(nodeName.isEmpty())
            throw new IllegalArgumentException("nodeName cannot be empty");

        // The search starts at 1 so that the active node is never matched. Asking for the active
        // node's name returns null unless it also appears as a replica.
        for(int idx = 1; idx < m_nodes.length; idx++)
        {
            if(m_nodes[idx].equals(nodeName))
                return getReplicaNode(idx - 1);
        }
        return null;
    }

    /** Return the last state change time of the partition
      * @return time when partition was last changed
      */
    public final Date getLastStateChangeTime()
    {
            // The stored Date is returned as it is, not copied.
            return m_lastUpdated;
    }

    /** Get the partition properties.
      * @return current partition replication properties
      */
    public final Properties getProperties()
    {
        // This builds a new Properties from the values captured when this Partition was created.
        // Changing the result does not affect this partition until it is passed to update or
        // migrate.
        return new Properties(m_forceReplication,
                              m_objectChunks,
                              m_numThreads,
                              m_sparseAudit,
                              m_replicaAudit,
                              m_remoteEnableAction,
                              m_broadcastUpdates);
    }

    /** Return statistics on the active and replication activity of
      * the partition on the current node. */
    public final Statistics getStatistics()
    {
        // Statistics are read from the node at call time, not from state held by this object. Two
        // calls can return different values.
        DEPartitionManager pm = new DEPartitionManager();
        return new Statistics(pm.getPartitionStats(m_name));
    }

    /** Clear statistics on the active and replication activity of
      * the partition on the current node. */
    public final void clearStatistics()
    {
        DEPartitionManager pm = new DEPartitionManager();
        pm.clearPartitionStats(m_name);
    }

    /** Verify that this node is consistent with
      * the other nodes and update this node to the version defined on the
      * other nodes where the partition is defined.
      * @throws NotActiveNode the partition is currently active on this node.
      * @throws NodeMismatch defined on this node, but not the active node
      * @deprecated use {@link #update(Partition.Properties)}
      */
    @Deprecated
    public final void update()
        throws NodeMismatch, NotActiveNode
    {
        // Null selects defaultDEProperties through copyDEProperties.
        this.update(null);
    }

    /** Verify that this node is consistent with
      * the other nodes and update this node to the version defined on the
      * other nodes where the partition is defined.
      * @param partitionProperties Replication properties for the partition
      * being updated.
      * @throws NotActiveNode the partition is currently active on this node.
      * @throws NodeMismatch defined on this node, but not the active node
      */
    public final void update(Partition.Properties partitionProperties)
        throws NodeMismatch, NotActiveNode
    {
        // With null properties, the update uses defaultDEProperties rather than this partition's
        // current properties.
        DEProperties props = copyDEProperties(partitionProperties);

        PartitionManager.updatePartition(m_name, props);
    }

    /** Migrate the active node and replicas for the partition.
      * @param partitionProperties Replication properties for the
      * partition being migrated.
      * @param activeNode New active node for the partition.
      * @param nodeList Replica nodes for the partition.
     * @throws NotActiveNode the partition is currently active on this node.
     * @throws IllegalArgumentException node list is invalid
      */
    public final void migrate(Partition.Properties partitionProperties,
                              String activeNode,
                              ReplicaNode[] nodeList)
        throws NotActiveNode, IllegalArgumentException
    {
        // The replica list is validated before its entries are read in the loops below.
        PartitionManager.validateReplicaList(nodeList);

        // The array holds the active node plus one slot per replica. A null nodeList means the
        // active node alone, so the length is 1.
        int nodeLength = nodeList == null ? 1 : nodeList.length + 1;
        String[] nodes = new String[nodeLength];
        // The active node must go at ActiveNodeIndex, as getActiveNode reads it.
        nodes[ActiveNodeIndex] = activeNode;
        if(nodeList != null)
            for(int i = 0; i < nodeList.length; i++)
            {
                assert(i+1 < nodes.length);
                nodes[i+1] = nodeList[i].nodeName;
            }

        // This validation runs on the combined list, so it covers the active node together with
        // the replicas.
        PartitionManager.validateNodeList(nodes);

        // drl is parallel to nodes: entry i is the replication type for nodes[i].
        DEReplicationType[] drl = new DEReplicationType[nodes.length];
        // The active node's slot is always DataSynchronous, whatever type is requested for the
        // replicas.
        drl[ActiveNodeIndex] = DEReplicationType.DataSynchronous;
        if(nodeList != null)
            for(int i = 0; i < nodeList.length; i++)
            {
                assert(i+1 < nodes.length);
                drl[i+1] = PartitionManager.mapReplicationType(nodeList[i].replicationType);
            }

        // With null properties, the migration uses defaultDEProperties.
        DEProperties props = copyDEProperties(partitionProperties);

        PartitionManager.migratePartition(m_name, props, nodes, drl);
    }

    /** Migrate the active node and replicas for the partition using
      * DataSynchronous replication for all replica nodes
      * @deprecated use {@link #migrate(Partition.Properties,String,ReplicaNode[])}
      * @param nodes Node names in active, replica order
      * @throws NotActiveNode the partition is currently active on this node.
      * @throws IllegalArgumentException node list is invalid
      */
    @Deprecated public final void migrate(String[] nodes)
        throws  NotActiveNode, IllegalArgumentException
    {
        // Here nodes already has the active node first, followed by the replicas.
        PartitionManager.validateNodeList(nodes);

        DEReplicationType[] drl = new DEReplicationType[nodes.length];
        // Every entry is DataSynchronous, including the active node at index 0.
        for (int i = 0; i < drl.length; i++)
            drl[i] = DEReplicationType.DataSynchronous;

        // This overload takes no properties, so it always migrates with the defaults.
        DEProperties props = defaultDEProperties();

        PartitionManager.migratePartition(m_name, props, nodes, drl);
    }

    /** Enable this partition.
      * Legal only if the partition is defined on the current node.
      * @param enableAction Action taken by the calling method if the
      * partition is not updated as a result of this call.
      * @throws NodeMismatch the partition has not been defined locally or remotely
      */
    public final void enable(PartitionManager.EnableAction enableAction)
        throws NodeMismatch, ResourceUnavailableException
    {
        DEPartitionManager pm = new DEPartitionManager();
        try
        {
            // Only DENodeMismatch is translated. Any other failure from the call propagates as
            // thrown.
            pm.enablePartition(m_name, PartitionManager.mapEnable(enableAction));
        }
        catch(DENodeMismatch ex)
        {
            // Only the message is carried over to the public exception type.
            throw new NodeMismatch(ex.errMsg);
        }
    }

    /** Disable this partition.
      * Legal only if the partition is defined on the current node.
      * @param disableAction Action taken by the calling method if the
      * partition is not updated as a result of this call.
      */
    public final void disable(PartitionManager.DisableAction disableAction)
        throws ResourceUnavailableException
    {
        DEPartitionManager pm = new DEPartitionManager();
        // Unlike enable, no node mismatch is translated here.
        pm.disablePartition(m_name, PartitionManager.mapDisable(disableAction));
    }

    /** Assign the partition notifier object for this partition */
    public final void setNotifier(PartitionNotifier partitionNotifier)
    {
        PartitionManager.setNotifier(m_name, partitionNotifier);
    }

    /** Return the cardinality of this partition */
    public final long cardinality()
    {
        DEPartitionManager pm = new DEPartitionManager();
        // This is read from the node on each call, not cached.
        return pm.getCardinality(m_name);
    }

    /**
     * nodes and dr are stored without copying and must be parallel, with the active node at index
     * 0. All other getters index them on that basis.
     */
    Partition(String name,
              String[] nodes,
              DEReplicationType[] dr,
              State currentState,
              Status currentStatus,
              Date lastUpdated,
              boolean forceReplication,
              long objectChunks,
              long numThreads,
              Properties.SparseAudit sparseAudit,
              Properties.ReplicaAudit replicaAudit,
              Properties.RemoteEnableAction remoteEnableAction,
              DEPartitionBroadcast broadcastUpdates)
    {
        m_name = name;
        m_nodes = nodes;
        m_replicationTypes = dr;
        m_currentState = currentState;
        m_currentStatus = currentStatus;
        m_lastUpdated = lastUpdated;
        m_forceReplication = forceReplication;
        m_objectChunks = objectChunks;
        m_numThreads = numThreads;
        m_sparseAudit = sparseAudit;
        m_replicaAudit = replicaAudit;
        m_remoteEnableAction = remoteEnableAction;
        m_broadcastUpdates = broadcastUpdates;
    }

    /**
     * Every field is final, so each must be assigned even though this constructor is not used.
     */
    private Partition()
    {
        // Not used
        m_name = null;
        // With a null node list, any node getter would throw NullPointerException on an instance
        // built this way.
        m_nodes = null;
        m_replicationTypes = null;
        m_currentState = null;
        m_currentStatus = null;
        m_lastUpdated = null;
        m_forceReplication = false;
        m_objectChunks = 0;
        m_numThreads = 0;
        m_sparseAudit = null;
        m_replicaAudit = null;
        m_remoteEnableAction = null;
        m_broadcastUpdates = DEPartitionBroadcast.BroadcastDefault;
    }

    static DEProperties copyDEProperties(Partition.Properties partitionProperties)
    {
        // Null means defaults, so callers may pass null for "no properties".
        if(partitionProperties == null)
            return defaultDEProperties();

        DEProperties props = new DEProperties();
        props.forceReplication = partitionProperties.m_forceReplication;
        props.objectChunks = partitionProperties.m_objectsLockedPerTransaction;
        props.numThreads = partitionProperties.m_numberOfThreads;
        // The public enums are mapped to their DE counterparts. Broadcast needs no mapping because
        // it is already stored as DEPartitionBroadcast.
        props.sparseAudit = PartitionManager.mapSparseAudit(partitionProperties.m_sparseAudit);
        props.replicaAudit = PartitionManager.mapReplicaAudit(partitionProperties.m_replicaAudit);
        props.remoteEnableAction = PartitionManager.mapRemoteEnableAction(partitionProperties.m_remoteEnableAction);
        // This is the only path that carries a restore node. defaultDEProperties always sets it to
        // null.
        props.restoreFromNode = partitionProperties.m_restoreFromNode;
        props.broadcastUpdates = partitionProperties.m_broadcastUpdates;
        return props;
    }


    static DEProperties defaultDEProperties()
    {
        DEProperties props = new DEProperties();
        props.forceReplication = false;
        props.objectChunks = DefaultObjectsLockedPerTransaction;
        props.numThreads = DefaultNumberOfThreads;
        props.sparseAudit = DESparsePartitionAudit.VerifyNodeList;
        // This is the DE form of DefaultReplicaAudit. Calls that pass null properties therefore
        // match calls that pass a default-constructed Properties in this setting.
        props.replicaAudit = PartitionManager.mapReplicaAudit(DefaultReplicaAudit);
        props.remoteEnableAction = DERemoteEnableAction.EnablePartition;
        props.restoreFromNode = null;
        props.broadcastUpdates = DEPartitionBroadcast.BroadcastDefault;
        return props;
    }

    private final String m_name;
    private final String[] m_nodes;
    private final DEReplicationType[] m_replicationTypes;
    private final State m_currentState;
    private final Status m_currentStatus;
    private final Date m_lastUpdated;
    private final boolean m_forceReplication;
    private final long m_objectChunks;
    private final long m_numThreads;
    private final Properties.SparseAudit m_sparseAudit;
    private final Properties.ReplicaAudit m_replicaAudit;
    private final Properties.RemoteEnableAction m_remoteEnableAction;
    private final DEPartitionBroadcast m_broadcastUpdates;
}
