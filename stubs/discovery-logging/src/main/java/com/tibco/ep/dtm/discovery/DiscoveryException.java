// Stand-in for the outside discovery library's DiscoveryException (only what the deploy tool calls).
package com.tibco.ep.dtm.discovery;

/**
 * A service could not be discovered or decoded.
 */
public class DiscoveryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DiscoveryException(String message)
    {
        super(message);
    }
}
