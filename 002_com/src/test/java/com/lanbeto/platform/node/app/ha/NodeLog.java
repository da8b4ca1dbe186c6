/*
 * Node notifier whose two callbacks print each node that becomes active or unavailable, writing
 * "local" for HaApp.LOCAL so the output does not depend on the host.
 */
package com.lanbeto.platform.node.app.ha;

import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.NodeNotifier;

@Managed
public class NodeLog extends NodeNotifier
{
    @Override
    protected void active(String nodeName)
    {
        System.out.println("node active " + (nodeName.equals(HaApp.LOCAL) ? "local" : nodeName));
    }

    @Override
    protected void unavailable(String nodeName)
    {
        System.out.println("node unavailable " + (nodeName.equals(HaApp.LOCAL) ? "local" : nodeName));
    }
}
