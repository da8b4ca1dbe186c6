// Stand-in for the outside discovery library's IService (only what the deploy tool calls).
package com.tibco.ep.dtm.discovery;

import java.util.Optional;

/**
 * A service found by discovery.
 */
public interface IService
{
    /**
     * @return the service name
     */
    String getName();

    /**
     * @return the administration address, dtm-adm://host:port, if the service gave one
     */
    Optional<String> getAddress();
}
