package com.lanbeto.platform.disteng;

/**
 * DEMapperAudit values to control object mapping. Valid values are:
 * <ul>
 * <li>MapperVerify - The distribution engine validates inbound
 * objects to verify they are mapped to the same partition. If the
 * object is not mapped to the same partition, the object is
 * rejected.
 * <li>MapperDefer - The distribution engine handles objects meant for 
 * other partitions. If the object is not local to the current partition,
 * the distribution engine mapper that does not correctly map the object
 * is completely ignored. 
 * <li>MapperIgnore - When using in combination with a sparse
 * partition the mapper for a partition is completely ignored. When used
 * by a non-sparse partition, the MapperIgnore flag is ignored, and 
 * the node mapping rules are still applied when relocating objects by 
 * repartitioning.
 * </ul>
 * 
 * @see DEPartitionManager#setMapperAudit
 */
public enum DEMapperAudit
{
    /**
     * Ordinal 0. Order matters because from_ordinal maps numbers by position.
     */
    MapperVerify,

    /**
     * Ordinal 1.
     */
    MapperDefer,

    /**
     * Ordinal 2.
     */
    MapperIgnore;
    /**
     * Values outside 0 to 2 throw ArrayIndexOutOfBoundsException.
     */
    private static DEMapperAudit from_ordinal(int ordinal) {
        return DEMapperAudit.class.getEnumConstants()[ordinal];
    }
}
