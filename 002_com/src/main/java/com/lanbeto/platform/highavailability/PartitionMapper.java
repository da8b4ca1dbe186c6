package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.disteng.DEPartitionMapper;

/**
 * The PartitionMapper defines how instances of an object type are mapped
 * onto a partition. A PartitionMapper instance is registered for a type
 * with PartitionManager.setMapper().
 */
@Managed
public abstract class PartitionMapper
        extends DEPartitionMapper
{
    /**
     * The name of the partition used when an object is not partitioned.
     */
    public final static String NOT_PARTITIONED = "__none_";

    /**
     * A derived PartitionMapper implements this method to map its
     * assigned object type onto a specific partition.
     *
     * @param object the object instance to map
     * @return The name of the partition onto which this object should be
     * mapped.
     */
    @Override
    public abstract String getPartition(Object object);

    /**
     * Properties used when setting a PartitionMapper.
     * {@link PartitionMapper.Properties#setAudit(com.lanbeto.platform.highavailability.PartitionMapper.Properties.Audit audit) }
     * and 
     * {@link PartitionMapper.Properties#getAudit() }
     */
    public static final class Properties
    {
        /** Default construct to configure the Properties object */
        public Properties()
        {
            // The default audit is IGNORE_PARTITIONING, matching the MapperIgnore that
            // PartitionManager.setMapper uses when no properties are given.
            m_audit = Audit.IGNORE_PARTITIONING;
        }
        
        /**
         * Create a Properties object with the given audit value.
         * @param audit Specify the control for auditing partition definition consistency.
         */
        public Properties(Audit audit)
        {
            // No null check here. A null audit throws NullPointerException when the properties are
            // passed to PartitionManager.setMapper and the audit is mapped.
            m_audit = audit;
        }
        
        /**
         * Configure the audit type to use with the partition mapper.
         * @param audit
         */
        public void setAudit(Audit audit)
        {
            m_audit = audit;
        }

        /**
         * @return The value the Audit is currently set to.
         */
        public Audit getAudit()
        {
            return m_audit;
        }

        /** Enum values used by PartitionMapper.Properties.Audit */
        public enum Audit
        {
            /**
             * Verifies if an instance is in the correct partition.
             * @deprecated use {@link #VERIFY_PARTITIONING}
             */
            @Deprecated VERIFY_PARTIONING,
            /**
             * Verifies if an instance is in the correct partition.
             */
            VERIFY_PARTITIONING,

            /**
             * Verifies if an instance is in the correct partition, deferring
             * the install.
             */
            VERIFY_DEFER_INSTALL,

            /**
             * The partition manager ignores changes to the mapping.
             */
            IGNORE_PARTITIONING
        };

        /**
         * Package-private, so code in this package can read it without going through getAudit().
         */
        Audit m_audit;
    }
}
