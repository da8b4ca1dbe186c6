package com.lanbeto.platform.disteng;

import com.lanbeto.platform.annotation.Managed;

/**
 * <code>DEPartitionNotifier</code> partition notifier class
 * <p>
 * <code>DEPartitionNotifier</code> is a base class that is used to generate
 * callbacks based on changes to the state of a partition.
 * It is extended to create a notifier class that implements state change
 * events that are best handled by your code.
 * </p>
 * <p>
 * By registering a DEPartitionNotifier, users can know when
 * partitions change state.
 * The registration is on a per-partition basis.
 * </p>
 *
 * @see DEPartitionManager#setNotifier
 */
@Managed
public abstract class DEPartitionNotifier {

    /**
     * Nothing in this class reads this constant; it follows the naming pattern of the other
     * managed classes. stateChange must not assume every transition is reported. States can roll
     * forward past intermediate ones, so PartitionInitial may never be seen. oldState and newState
     * can be equal, as in the Unavailable to Unavailable and Initial to Initial rows. One reported
     * path has no old state at all, so handle a missing old state. Registration is per partition,
     * through setNotifier.
     */
    private static final String _RuntimeType = "disteng::DEPartitionNotifier";

    /**
     * Callback for a change in the state of the partition
     * <p>
     * Called for a change in the state of the partition.
     * </p>
     * 
     * The following state transitions can be reported:
     * 
     * <table border="1">
     *      <tr><td><b>oldState</b></td><td><b>newState</b></td><td><b>Notify User Action</b></td><td valign="top"><b>Comments</b></td></tr>
     *      <tr><td>PartitionUnavailable</td><td>PartitionInitial</td><td>n/a</td><td>Partition being enabled, normal</td></tr>
     *      <tr><td>PartitionUnavailable</td><td>PartitionUnavailable</td><td>n/a</td><td>n/a</td></tr>
     *      <tr><td>PartitionUnavailable</td><td>PartitionActive</td><td>n/a</td><td>n/a</td></tr>
     *      <tr><td>PartitionInitial</td><td>PartitionReplicating</td><td>n/a</td><td>Partition getting data from replica sites</td></tr>
     *      <tr><td>PartitionInitial</td><td>PartitionInitial</td><td>n/a</td><td>n/a</td></tr>
     *      <tr><td>PartitionInitial</td><td>PartitionActive</td><td>n/a</td><td>When entering fast crash recovery</td></tr>
     *      <tr><td>PartitionInitial</td><td>PartitionUnavailable</td><td>n/a</td><td>abnormal</td></tr>
     *      <tr><td>PartitionUpdating</td><td>PartitionInitial</td><td>n/a</td><td>if locally defined change, otherwise this can't happen</td></tr>
     *      <tr><td>PartitionUpdating</td><td>PartitionMigrating</td><td>n/a</td><td>n/a </td></tr>
     *      <tr><td>PartitionUpdating</td><td>PartitionUnavailable</td><td>n/a</td><td>n/a </td></tr>
     *      <tr><td>PartitionReplicating</td><td>PartitionUnavailable</td><td>n/a</td><td>n/a </td></tr>
     *      <tr><td>PartitionReplicating</td><td>PartitionActive</td><td>n/a</td><td>when entering fast recovery</td></tr>
     *      <tr><td>n/a</td><td>PartitionInitial</td><td>n/a</td><td>Potentially, remote node enabled and locally defined partition</td></tr>
     * </table>
     * 
     * @param partitionName the name of the partition
     * @param oldState the old state of the partition
     * @param newState new state of the partition
     */
    public abstract void stateChange(String partitionName,
            PartitionState oldState, PartitionState newState);
    
}
