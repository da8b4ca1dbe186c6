package com.lanbeto.platform.switchadmin.Node;

import com.lanbeto.platform.kcs.Configuration;

/**
 * This class provides access to the Node element's Deadlock configuration parameters.
 */
public class Deadlock extends Configuration
{
    /**
     * The maximum amount of time between retries when deadlock
     * occurs, in milliseconds.
     */
    public long maximumBackoffMilliseconds;

    /**
     * The scoped runtime name matches the package path switchadmin.Node plus the class Deadlock.
     */
    private static final String _RuntimeType = "switchadmin::Node::Deadlock";
}
