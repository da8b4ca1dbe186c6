package com.lanbeto.platform.management;

import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IPv4Lookup;
import com.tibco.ep.dtm.discovery.IService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Application context
 */
class GlobalContext {
    private final Output m_output;
    private final Options m_options;
    private final TargetFiles m_targetFiles;
    private final ArrayList<NodeService> m_nodeServices;

    // Constructor
    GlobalContext(Output output, Options options) {
        m_output = output;
        m_options = options;
        // TargetFiles receives this before m_nodeServices is assigned.
        m_targetFiles = new TargetFiles(this);
        m_nodeServices = new ArrayList<>();
    }

    /*
     * Get the output handler
     */
    Output getOutputHandler() {
        return this.m_output;
    }

    /*
     * Get the current running options
     */
    Options getOptions() {
        return this.m_options;
    }

    TargetFiles getTargetFiles() {
        return this.m_targetFiles;
    }

    /*
     * Get the current list of discovered query-able services
     */
    protected ArrayList<NodeService> getNodeServices() {
        // Returns the live list, which discovery clears and refills in place.
        return m_nodeServices;
    }

    /**
     * @param nodeService the place we are trying to connect
     * @return the new connection
     */
    Connection createConnection(NodeService nodeService) {
        return new Connection(this, nodeService);
    }

    /**
     * Construct list of nodes to query from runtime options
     */
    void discoverServices() {
        // A service name takes precedence over host and port.
        String serviceName = m_options.getServiceName();
        if (serviceName != null) {
            doDiscovery(serviceName);
        } else {
            assert (m_options.getAdminPort() != 0) : m_options.getAdminPort();

            // Format is "hostname:port"
            String address = m_options.getHostName();
            address += ":";
            address += m_options.getAdminPort();

            try {

                // This path never clears the list, so each call appends another entry.
                m_nodeServices.add(new NodeService(address, address));
            } catch (DiscoveryException ex) {
                m_output.die("Couldn't construct node service " +
                    address + ": " + ex);
            }
        }
    }

    protected void doDiscovery(String serviceName) {
        m_output.verbosePrint("Resolving service name [" + serviceName +
                              "] with timeout [" +
                              m_options.getDiscoveryTimeoutSeconds() +
                              "] ...");

        // Convert the possibly partially discover name to full name
        String serviceNameTarget = serviceName;
        // A name without a dot is prefixed with one, so "A" is looked up as ".A".
        if (!serviceNameTarget.contains(".")) {
            serviceNameTarget = "." + serviceName;
        }

        // Filter on name and type
        HashMap<String, String> filters = new HashMap<>();
        filters.put("name", serviceNameTarget);
        filters.put("type", "node"); // only query-able services

        long timeoutMilliseconds = m_options.getDiscoveryTimeoutMilliseconds();
        int discoveryPort = m_options.getDiscoveryPort();
        ArrayList<String> discoveryHosts = new ArrayList<>();
        // The isEmpty check keeps an empty option from becoming a single empty host.
        if (!m_options.getDiscoveryHosts().isEmpty()) {
            // Limit -1 keeps empty entries, so "a,,b" yields three hosts, the middle one empty.
            for (String hostName : m_options.getDiscoveryHosts().split(",", -1)) {
                discoveryHosts.add(hostName);
            }
        }

        // Start fresh
        m_nodeServices.clear();

        // Retrieve the services from the discovery provider
        try {
            IPv4Lookup lookup = new IPv4Lookup(Optional.of(timeoutMilliseconds),
                                               Optional.of(discoveryPort),
                                               Optional.of(discoveryHosts));
            Optional<List<IService>> discoverServicesResult = lookup.discoverServices(Optional.of(filters));
            if (discoverServicesResult.isPresent()) {
                // Convert from MultiNode Service to a more concrete
                //  representation we can use
                for (IService service : discoverServicesResult.get()) {
                    assert service.getAddress().isPresent();
                    m_nodeServices.add(new NodeService(service.getName(),
                                                       service.getAddress().get()));
                }
            }
        } catch (DiscoveryException ex) {
            m_output.die("Failed to resolve servicename [" +
                         serviceName + "] : " + ex);
        }

        // We have no services available
        if (m_nodeServices.size() == 0) {
            // Was this a potential wildcard lookup?
            if (!serviceName.startsWith(".") &&
                serviceName.contains(".")) {
                // No, this is an exact lookup so pronounce dead
                m_output.die("Failed to resolve servicename [" +
                             serviceName + "]");
            } else {
                // Could have been a wildcard, so notify
                m_output.die("No nodes were found for partially qualified " +
                             "servicename [" +
                             serviceName + "]");
            }
        }
    }

    /**
     * Wait a period of time interruptibly
     */
    synchronized void nap(int milliseconds) {
        try {
            // A value of zero waits until wakeup or interrupt; wait needs this monitor, hence
            // synchronized.
            this.wait(milliseconds);
        } catch (InterruptedException ex) {
            // Interruption just ends the nap early
        }
    }

    /**
     * Wake up anything napping
     */
    synchronized void wakeup() {
            this.notifyAll();
    }
}
