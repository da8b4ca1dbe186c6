package com.lanbeto.platform.management;

import com.tibco.ep.dtm.discovery.DiscoveryException;

/**
 * Storage class for information in one node service.
 *
 */
class NodeService {

    final String name;
    final String address;
    final String host;
    final int port;

    NodeService(String name,
                String address) throws DiscoveryException {
        this.name = name;
        this.address = address.replace("dtm-adm://", ""); // strip the protocol from the service address.
        // Decode host and port from ADDRESS
        String[] serviceAddressFields = this.address.split(":");
        // Exactly one colon is accepted, so "h1:2000" gives host "h1" and port 2000.
        if (serviceAddressFields.length != 2) {
            throw new DiscoveryException("Unable to decode service address for " + this);
        }
        host = serviceAddressFields[0];
        // A non-numeric port throws NumberFormatException, not DiscoveryException.
        port = Integer.parseInt(serviceAddressFields[1]);
    }

    @Override
    public String toString () {
        return "NodeService [name=" + name + ", address=" + address + ", host=" + host + ", port=" + port + "]";
    }
 }
