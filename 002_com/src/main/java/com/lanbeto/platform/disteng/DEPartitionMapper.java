package com.lanbeto.platform.disteng;

import com.lanbeto.platform.annotation.Managed;

/**
 * <code>DEPartitionMapper</code> is a base class used to define partition 
 * mappers for local or remote nodes. The primary interface allows the 
 * user to query an object that is being moved into the 
 * system (on inter-node) or out of the system (on intra-node) and 
 * determine which partition would take ownership of this object.
 * The derived class performs the match using the data of queried object.
 * This can only be done with an instance of the object, 
 * rather than in a static way, because the virtual method technique offers 
 * direct access to the object while ensuring that type-correctness remains.
 * Further, contextual information can be used when making the mapping. 
 */
@Managed
public abstract class DEPartitionMapper {
    /**
     * Nothing in this class reads this constant; it follows the naming pattern of the other
     * managed classes. getPartition has three outcomes. Null rejects the object. The value of
     * NotPartitioned() leaves it without a partition. Any other string names the owning partition.
     */
    private static final String _RuntimeType = "disteng::DEPartitionMapper";
    
    /**
     * Method needing to be implemented by subclasses to map objects into
     * partitions. 
     * <p>
     * This method takes a reference and returns a partition name.
     * If the return value is null, the object is rejected.
     * </p>
     * @param entity the object to map into a partition
     * @return the partition name or null if the object is to be rejected
     */
    public abstract String getPartition(Object entity);

    /**
     * Return special value that states that the current object is not
     * partitioned.
     * 
     * @return special String indicating that no partition needs to be associated.
     */
    public final static native String NotPartitioned();
    
}
