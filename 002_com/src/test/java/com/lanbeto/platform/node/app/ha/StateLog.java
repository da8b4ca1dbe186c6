/*
 * Partition notifier that prints one line for each state change, giving the partition name and
 * then the old and new states joined by an arrow.
 */
package com.lanbeto.platform.node.app.ha;

import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionNotifier;

@Managed
public class StateLog extends PartitionNotifier
{
    @Override
    protected void stateChange(String partitionName, Partition.State oldState, Partition.State newState)
    {
        System.out.println("state " + partitionName + " " + oldState + " -> " + newState);
    }
}
