package com.lanbeto.platform.highavailability;

/**
 * This class is used to define the replicas of a partition. This is used in the 
 * definePartition method of the Partition Manager.
 * 
 * @see PartitionManager#definePartition(String, Partition.Properties, String, ReplicaNode[]) 
 */
public class ReplicaNode
{
	/**
	 * Read directly by PartitionManager. Neither field is checked here: a null or empty nodeName
	 * is rejected later by validateNodeList, and a null replicationType throws
	 * NullPointerException when definePartition maps it.
	 */
	final String nodeName;
	final ReplicationType replicationType;
	
	/**
	 * This enum is use to set the replication-type for a partition.
	 */
	public enum ReplicationType
	{
		/**
		 * Replicate on data changes. Synchronous replication blocks a transaction 
		 * until the receiving node has made a copy of the changed data.
		 */
		SYNCHRONOUS,
		
		/**
		 * Replicate on data changes. Asynchronous replication does not block a 
		 * transaction until a receiving node has made a copy of the changed data.
		 *         
		 * <b>Note:</b> Because <i>asynchronous</i> replication does not block a
		 * transaction until a receiving node has a copy of changed data,
		 * there is no guarantee that
		 * the receiving node has a copy of data if the transaction is lost
		 * due to node failure.
		 */
		ASYNCHRONOUS,
	}
	
	/**
	 * Define a replica as part of a partition definition.
	 * @param nodeName the name of the node to use as a replica.
	 * @param replicationType the type of replication to use.
	 */
	public ReplicaNode(String nodeName, ReplicationType replicationType)
	{
		// Both fields are final, so a ReplicaNode cannot change after construction.
		this.nodeName = nodeName;
		this.replicationType = replicationType;
	}
	
	/**
	 * @return the nodeName
	 */
	public final String getNodeName()
	{
		return nodeName;
	}

	/**
	 * @return the replicationType
	 */
	public final ReplicationType getReplicationType()
	{
		return replicationType;
	}

	private ReplicaNode()
	{
		nodeName = null;
		replicationType = null;	
	}
}
