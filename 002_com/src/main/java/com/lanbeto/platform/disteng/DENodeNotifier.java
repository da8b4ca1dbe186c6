package com.lanbeto.platform.disteng;

import com.lanbeto.platform.annotation.Managed;

/**
 * Distribution engine node notifier class
 * <p>
 * DENodeNotifier is a base class that is used to generate different
 * callbacks based on changes to the state of a node. 
 * It is extended to create a notifier class that implements  node
 * state change events that are best handled by your code.
 * </p>
 */
@Managed
public abstract class DENodeNotifier {
    
    /**
     * Nothing in this class reads this constant; it follows the package and class naming pattern
     * of the other managed classes. Both callbacks are protected abstract, so every subclass must
     * implement both. Per-node state kept by a subclass can go stale: for a node disabled while
     * this node is still enabling, unavailable() may never arrive. Such state should tolerate a
     * node that never reports going away.
     */
    private static final String _RuntimeType = "disteng::DENodeNotifier";
  
    /**
     * Callback to notify about node that became active.
     * 
     * <p>
     * Called for each node in the partition map that becomes active.
     * </p>
     * <p>
     * In addition, after the Enabling/Joining node becomes active, this
     * method is invoked for each node it joins with.  
     * </p>
     * <p>
     * There are no subsequence notifications about this node again,
     * until unavailable() is called. An unavailable() call always precedes
     * and active() call, for a given node.
     * </p>
     *
     * @param nodeName is the node that is active and can own partition information.
     */
    protected abstract void active(String nodeName);
  
    /**
     * Callback to notify that a node is no longer communicating so we have no
     * knowledge of partition information.
     * 
     * <p>
     * Called for each node in the partition map that becomes unavailable.
     * <code>unavailable()</code>  does  not  necessarily notify the user
     * when a node goes out to lunch.  It does  make  a  notification  when
     * there is no means for communication, and thus we have lost knowledge
     * of what partitions that node owned.
     * </p>
     * <p>
     * If a node was never disabled correctly, it has a lost data for nodes
     * that are active. This generally requires brute force correction of
     * the problem by, for example, turning off the lost node for good.
     * </p>
     * <p>
     * Note: If someone accidentally disables the node when our node is
     * still in the startup/join cycle (the enable() call has not
     * returned at the time the ejected node is doing sanity checks on the
     * partition map), unavailable() may never be made for that node.
     * </p>
     * 
     * @param nodeName is the node that is no longer valid.
     * @see com.lanbeto.platform.disteng.DEPartitionManager#enablePartitions
     */
    protected abstract void unavailable(String nodeName);
}
