package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.annotation.Managed;

/**
 * This class is invoked when the partition state changes on the node where it
 * is registered.
 * <p>
 * This class is marked abstract to ensure that is must be extended with a
 * user-defined subclass. The stateChange method is declared protected, so
 * that it does not need to be public.
 */
@Managed
public abstract class PartitionNotifier
{
    /**
     * Method invoked when a partition state changes.
     * @param partitionName Name of the partition with a new state
     * @param oldState The prior state of the partition
     * @param newState The new state of the partition
     */
    protected abstract void stateChange(String partitionName,
                                        Partition.State      oldState,
                                        Partition.State      newState);
}
