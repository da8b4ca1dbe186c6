package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.disteng.DENodeNotifier;

/**
 * Node notifier. You are required to subclass this type to receive
 * notification of node events.
 *
 * @see com.lanbeto.platform.disteng.DENodeNotifier
 */
@Managed
public abstract class NodeNotifier
    extends DENodeNotifier {
    /**
     * This method is called when a node becomes active.
     *
     * @param nodeName the name of the active node.
     */
    @Override
    protected abstract void active(String nodeName);

    /**
     * This method is called when a node becomes unavailable.
     *
     * @param nodeName the name of the unavailable node.
     */
    @Override
    protected abstract void unavailable(String nodeName);
}
