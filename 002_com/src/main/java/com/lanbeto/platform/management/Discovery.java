package com.lanbeto.platform.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Sends broadcast discovery requests on one UDP socket and collects the matching responses until
 * the configured timeout expires. A response counts only if it carries the ID of the current
 * request.
 */
public class Discovery
{
    /**
     * One discovered service as reported by a response PDU. A field the responder did not send
     * holds an empty string, because the PDU clears its builtins before parsing.
     */
    static class ServiceResult
    {
        final String name;
        final String type;
        final String address;

        ServiceResult(String name, String type, String address)
        {
            this.name = name;
            this.type = type;
            this.address = address;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            // Each field ends in a newline, so results concatenated into an error message stay one
            // field per line.
            StringBuilder sb = new StringBuilder();

            sb.append("Service name = ").append(name).append('\n')
              .append("Service type = ").append(type).append('\n')
              .append("Service address = ").append(address).append('\n');
            return sb.toString();
        }
    }

    /**
     * Reads the options once, so later changes to them have no effect. For example, a 5 second
     * timeout becomes 5000 ms. An empty discovery host falls back to the local host name.
     */
    Discovery(Options options)
        throws UnknownHostException, SocketException
    {
        // Convert the options into fields that we can use quickly
        m_timeoutMilliseconds = TimeUnit.MILLISECONDS.convert(
            options.getDiscoveryTimeoutSeconds(), TimeUnit.SECONDS);
        m_discoveryPort = options.getDiscoveryPort();
        String discoveryHost = options.getDiscoveryHost();

        // Check if they specified the discovery process restrict itself
        // to packets received on a specific interface
        if (discoveryHost.equals(""))
        {
            // they didn't, so we use the local host name
            discoveryHost = InetAddress.getLocalHost().getHostName();
        }

        // Create the socket, bound to the discovery host on any free port
        InetAddress localAddress = InetAddress.getByName(discoveryHost);
        // Port 0 binds an ephemeral port. Responses are read from this same socket, so it must
        // exist before any request is sent.
        m_socket = new DatagramSocket(0, localAddress);
        // Required before sending to the limited broadcast address used in send().
        m_socket.setBroadcast(true);
        m_socket.setReuseAddress(true);

        // Get an ID for this process that we'll use to generate our requests
        initializeRequestId();

        // Allocate a buffer for recieving PDUs
        m_buffer = new byte[DiscoveryPDU.PDU_SIZE];
    }

    /**
     * Resolve a service based on its service name.
     *
     * This method sends out a broadcast and returns the service
     * matching the service name. This is used if the user
     * should connect to a service matching a particular service name.
     *
     * @param name name of the service to resolve
     * @return the service matching the service name
     *
     * @throws IOException on network failure
     */
    ServiceResult resolveService(String name)
        throws IOException
    {
        // Every reply received before the timeout counts, so a name answered by two services is
        // reported as ambiguous rather than picking one.
        ArrayList<ServiceResult> results = discoverServices(name);
        int size = results.size();

        if (size == 0)
        {
            Utils.die("Failed to resolve servicename [" + name + "]");
        }
        else if (size > 1)
        {
            String message = "Multiple services are named [" + name;

            message += "]\n";
            for (ServiceResult result : results)
            {
                message += result;
                message += '\n';
            }
            Utils.die(message);
        }

        return results.get(0);
    }

    /**
     * Broadcast a discovery message and return
     * all of the services discovered on the network.
     *
     * @param serviceName the service name to look for, or null for all
     * @return a list of the discovered services
     *
     * @throws IOException on network failure
     */
    private ArrayList<ServiceResult> discoverServices(String serviceName)
        throws IOException
    {
        // A fresh ID per call keeps late replies to an earlier request from being counted here.
        String requestId = generateRequestId();

        // Create and send the request.
        DiscoveryPDU pdu = new DiscoveryPDU();

        pdu.setRequestID(requestId);

        // With no name, the request carries only its ID and asks for all services.
        if (serviceName != null)
        {
            pdu.setBuiltinProperty(
                DiscoveryPDU.PROPERTY_SERVICE_NAME, serviceName);
        }
        send(pdu);

        // Now wait for any responses to the request
        ArrayList<ServiceResult> results = new ArrayList<ServiceResult>();
        // nanoTime is monotonic, so wall-clock changes neither shorten nor stretch the wait.
        long end = System.nanoTime() + TimeUnit.NANOSECONDS.convert
            (m_timeoutMilliseconds, TimeUnit.MILLISECONDS);

        // The loop always runs to the deadline so that every responder is collected. Each receive
        // blocks for at most about 100 ms, so the call can end that much past the timeout.
        while (System.nanoTime() < end)
        {
            pdu = receivePDU(requestId);
            if (pdu != null)
                results.add(new ServiceResult(pdu.getServiceName(),
                                              pdu.getServiceType(),
                                              pdu.getServiceAddress()));
        }

        return results;
    }

    /**
     * Initialize a base identifier that is unique to this process and then
     * append a unique suffix to it for each request, so that we can tell the
     * response for this request in the process.
     */
    private void initializeRequestId()
    {
        try
        {
            // InetAddress.toString gives the host name and the address separated by a slash.
            m_requestIdBase = InetAddress.getLocalHost().toString();
        }
        catch(java.net.UnknownHostException ex)
        {
            m_requestIdBase = "Unknown local host";
        }

        // Use the RuntimeMXBean getName() value to identify this process
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        String processId = rt.getName();

        // The base ends with '-' so the counter appended later stays separate, giving base0, base1
        // and so on after this suffix.
        m_requestIdBase += '-';
        m_requestIdBase += processId;
        m_requestIdBase += '-';
    }

    /**
     * Generate a request id for this discovery request.
     *
     * @return The generated request id is a string of the form:
     * <host-id>-<process-id>-<request counter>
     */
    private String generateRequestId()
    {
        // Post-increment, so the first request uses counter 0.
        return (m_requestIdBase + m_requestCounter++);
    }

    /**
     * Send the PDU in the buffer.
     */
    private void send(DiscoveryPDU pdu)
        throws IOException
    {
        // Always sends the full fixed-size buffer to the limited broadcast address on the
        // configured port.
        DatagramPacket packet = new DatagramPacket
            (pdu.getPDU(), DiscoveryPDU.PDU_SIZE,
             InetAddress.getByName("255.255.255.255"), m_discoveryPort);
        m_socket.send(packet);
    }

    /**
     * Attempt to receive a message from the socket.
     *
     * @param requestId the requestId, if not null, to be read.
     *
     * @return the PDU, or null if a socket timeout occurs or the
     * PDU is discarded.
     */
    DiscoveryPDU receivePDU(String requestId)
        throws IOException
    {
        // Create the packet and read a PDU
        DatagramPacket packet = new DatagramPacket(m_buffer, m_buffer.length);

        try
        {
            // The short receive timeout lets discoverServices recheck its deadline instead of
            // blocking indefinitely.
            m_socket.setSoTimeout(100);
            m_socket.receive(packet);
        }
        catch(SocketTimeoutException timeout)
        {
            // A quiet interval is normal, and the caller simply tries again.
            return null;
        }

        // Now process the PDU
        Utils.verbosePrint
            ("Received discovery packet from " + packet.getAddress());
        // The packet writes into the shared buffer, which stays valid only until the next receive.
        // DiscoveryPDU copies it out.
        assert(packet.getData() == m_buffer);

        // As an integrity check, make sure that the length of the PDU
        // matches the agreed on size. If not, discard it.
        if (packet.getLength() != DiscoveryPDU.PDU_SIZE)
        {
            String message = "Discarding PDU, invalid size ";

            message += packet.getLength();
            message += "received from " + packet.getAddress();
            Utils.debugPrint(message);
            return null;
        }

        return processPDU(packet, requestId);
    }

    /**
     * Returns null for any PDU that fails to parse, answers a different request, or is not a
     * response. The caller treats null as nothing received.
     */
    DiscoveryPDU processPDU(DatagramPacket packet, String requestId)
    {
        DiscoveryPDU pdu;

        try
        {
            pdu = new DiscoveryPDU(packet);
            Utils.debugPrint("Received discovery pdu from " +
                             packet.getSocketAddress() + " " +
                             pdu.dumpPDU());
        }
        catch(DiscoveryException ex)
        {
            // If parsing failed, then skip to the next PDU
            Utils.warningPrint(ex.getMessage());
            return null;
        }

        // The PDU matches the request ID if the request IDs are the same
        String responseId = pdu.getRequestId();

        // responseId is never null, because builtins absent from the packet are empty strings.
        if (!responseId.equals(requestId))
        {
            System.out.println("Received PDU that didn't match request ID. "
                               + "Discarding: " + pdu.dumpPDU());
            return null;
        }

        // If the PDU isn't a response, then skip to the next
        if (!pdu.isResponse())
        {
            // Only response commands count, so a request carrying the same ID is dropped.
            Utils.verbosePrint
                ("Received non-response discovery PDU. Discarding: " +
                 pdu.dumpPDU());
            return null;
        }

        return pdu;
    }

    // The number of milliseconds to wait for discovery responses
    private long m_timeoutMilliseconds;

    // The socket used to send requests and receive responses
    private DatagramSocket m_socket;

    // The port to send discovery requests to
    private int m_discoveryPort;

    // An identifier that is unique to this process and that can be used to
    // combine with another value to make an ID that is guaranteed to be
    // unique.
    private String m_requestIdBase;

    // A counter so that each request is unique to this process.
    private int m_requestCounter;

    // The incoming messages are assembled into this buffer
    private byte[] m_buffer;

    // The default discovery port
    static final int DEFAULT_PORT = 54321;
}
