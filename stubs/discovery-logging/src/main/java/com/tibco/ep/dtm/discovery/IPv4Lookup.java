// Stand-in for the outside discovery library's IPv4Lookup: the UDP service discovery the
// deploy tool's admin protocol describes, with only the members the deploy tool calls.
package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Broadcasts one discovery request from each discovery host and collects the answers for the
 * timeout. Answers are matched by request id, then filtered by name (a leading '.' matches a
 * suffix) and type.
 */
public class IPv4Lookup
{
    public IPv4Lookup(Optional<Long> timeoutMilliseconds, Optional<Integer> port, Optional<List<String>> hosts)
    {
        m_timeoutMilliseconds = timeoutMilliseconds.orElse(1000L);
        m_port = port.orElse(54321);
        m_hosts = hosts.orElse(new ArrayList<>());
    }

    public Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters)
        throws DiscoveryException
    {
        String requestId = UUID.randomUUID().toString();
        byte[] request = new byte[PDU_SIZE];
        request[0] = MAGIC;
        request[1] = VERSION;
        request[2] = CMD_REQUEST;
        request[4] = HEADER_LENGTH;
        addProperty(request, HEADER_LENGTH, PROPERTY_REQUEST_ID, requestId);

        ArrayList<IService> services = new ArrayList<>();
        ArrayList<DatagramSocket> sockets = new ArrayList<>();
        try
        {
            List<String> hosts = m_hosts;
            if (hosts.isEmpty())
            {
                hosts = List.of(InetAddress.getLocalHost().getHostName());
            }
            for (String host : hosts)
            {
                DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(host));
                sockets.add(socket);
                socket.setBroadcast(true);
                socket.send(new DatagramPacket(request, PDU_SIZE,
                                               InetAddress.getByName("255.255.255.255"), m_port));
            }

            long end = System.nanoTime() + m_timeoutMilliseconds * 1000000L;
            byte[] buffer = new byte[PDU_SIZE];
            while (System.nanoTime() < end)
            {
                for (DatagramSocket socket : sockets)
                {
                    DatagramPacket packet = new DatagramPacket(buffer, PDU_SIZE);
                    socket.setSoTimeout(Math.max(1, 100 / sockets.size()));
                    try
                    {
                        socket.receive(packet);
                    }
                    catch (SocketTimeoutException ex)
                    {
                        continue;
                    }
                    Service service = parseResponse(packet, requestId);
                    if (service != null && matches(service, filters.orElse(Map.of())))
                    {
                        services.add(service);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            throw new DiscoveryException("Discovery failed: " + ex);
        }
        finally
        {
            for (DatagramSocket socket : sockets)
            {
                socket.close();
            }
        }
        return Optional.of(services);
    }

    private static int addProperty(byte[] pdu, int offset, byte id, String value)
    {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        pdu[offset++] = PROPERTY_TYPE_BUILTIN;
        pdu[offset++] = id;
        pdu[offset++] = (byte) bytes.length;
        System.arraycopy(bytes, 0, pdu, offset, bytes.length);
        pdu[3]++;
        return offset + bytes.length;
    }

    /**
     * @return the service in a response to this request, or null for anything else
     */
    private static Service parseResponse(DatagramPacket packet, String requestId)
    {
        byte[] pdu = packet.getData();
        if (packet.getLength() != PDU_SIZE || pdu[0] != MAGIC || pdu[2] != CMD_RESPONSE)
        {
            return null;
        }
        String[] builtins = new String[6];
        int offset = pdu[4] & 0xFF;
        int count = pdu[3] & 0xFF;
        for (int i = 0; i < count; i++)
        {
            if (offset + 3 > PDU_SIZE)
            {
                return null;
            }
            boolean builtin = pdu[offset++] == PROPERTY_TYPE_BUILTIN;
            // builtin: id, value length, value; dynamic: name length, name, value length, value
            int id = pdu[offset++] & 0xFF;
            if (!builtin)
            {
                offset += id;
                if (offset >= PDU_SIZE)
                {
                    return null;
                }
            }
            int length = pdu[offset++] & 0xFF;
            if (offset + length > PDU_SIZE)
            {
                return null;
            }
            if (builtin && id < builtins.length)
            {
                builtins[id] = new String(pdu, offset, length, StandardCharsets.UTF_8);
            }
            offset += length;
        }
        if (!requestId.equals(builtins[PROPERTY_REQUEST_ID]) || builtins[PROPERTY_SERVICE_NAME] == null)
        {
            return null;
        }
        return new Service(builtins[PROPERTY_SERVICE_NAME], builtins[PROPERTY_SERVICE_TYPE],
                           builtins[PROPERTY_SERVICE_ADDRESS]);
    }

    private static boolean matches(Service service, Map<String, String> filters)
    {
        String name = filters.get("name");
        if (name != null && !(name.startsWith(".") ? service.m_name.endsWith(name) : service.m_name.equals(name)))
        {
            return false;
        }
        String type = filters.get("type");
        return type == null || type.equals(service.m_type);
    }

    private static final class Service implements IService
    {
        Service(String name, String type, String address)
        {
            m_name = name;
            m_type = type;
            m_address = address;
        }

        @Override
        public String getName()
        {
            return m_name;
        }

        @Override
        public Optional<String> getAddress()
        {
            return m_address == null ? Optional.empty() : Optional.of(ADDRESS_SCHEME + m_address);
        }

        @Override
        public String toString()
        {
            return m_name + " " + m_type + " " + m_address;
        }

        private final String m_name;
        private final String m_type;
        private final String m_address;
    }

    private final long m_timeoutMilliseconds;
    private final int m_port;
    private final List<String> m_hosts;

    private static final int PDU_SIZE = 512;
    private static final byte MAGIC = (byte) 0xA5;
    private static final byte VERSION = 1;
    private static final byte CMD_REQUEST = 1;
    private static final byte CMD_RESPONSE = 4;
    private static final byte HEADER_LENGTH = 5;
    private static final byte PROPERTY_TYPE_BUILTIN = 1;
    private static final byte PROPERTY_SERVICE_NAME = 1;
    private static final byte PROPERTY_SERVICE_TYPE = 2;
    private static final byte PROPERTY_SERVICE_ADDRESS = 3;
    private static final byte PROPERTY_REQUEST_ID = 5;
    private static final String ADDRESS_SCHEME = "dtm-adm://";
}
