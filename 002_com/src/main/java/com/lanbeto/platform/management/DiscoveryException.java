/*
 * Checked exception whose message explains why a received discovery packet was rejected.
 */
package com.lanbeto.platform.management;

class DiscoveryException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    DiscoveryException(String detail)
    {
        super(detail);
    }
}
