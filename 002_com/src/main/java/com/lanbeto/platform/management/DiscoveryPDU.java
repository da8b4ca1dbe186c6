package com.lanbeto.platform.management;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A fixed 512-byte discovery message. It has a 5-byte header (magic, version, command, property
 * count, properties offset) followed by properties. A builtin property is encoded as type, id,
 * length, value. A dynamic property is encoded as type, name length, name, value length, value.
 * Every length is a single unsigned byte.
 */
public class DiscoveryPDU
{
    /**
     * Every PDU is exactly this size on the wire, and unused trailing bytes stay zero.
     */
    static final int PDU_SIZE = 512;
    static final int MAXIMUM_PROPERTY_NAME_LENGTH = 255;
    static final int MAXIMUM_PROPERTY_LENGTH = 255;

    // The PDU command ID values
    static final byte CMD_BOGUS = 0;
    static final byte CMD_DISCOVER_SERVICES_REQUEST = 1;
    static final byte CMD_DISCOVER_PROPERTY_NAMES_REQUEST = 2;
    static final byte CMD_GET_PROPERTY_REQUEST = 3;
    static final byte CMD_DISCOVER_SERVICES_RESPONSE = 4;
    static final byte CMD_DISCOVER_PROPERTY_NAMES_RESPONSE = 5;
    static final byte CMD_GET_PROPERTY_RESPONSE = 6;
    /**
     * One past the highest command value.
     */
    static final byte CMD_LAST_CMD = 7;    // Increase when adding a new cmd

    // The valid values for the property type
    static final byte PROPERTY_TYPE_BOGUS = 0;
    static final byte PROPERTY_TYPE_BUILTIN = 1;
    static final byte PROPERTY_TYPE_DYNAMIC = 2;

    // The builtin properties have well known IDs
    static final byte PROPERTY_BOGUS = 0;
    static final byte PROPERTY_SERVICE_NAME = 1;
    static final byte PROPERTY_SERVICE_TYPE = 2;
    static final byte PROPERTY_SERVICE_ADDRESS = 3;
    static final byte PROPERTY_REQUESTED_PROPERTY_NAME = 4;
    static final byte PROPERTY_REQUEST_ID = 5;
    /**
     * One past the last builtin ID. parse asserts that received IDs are below it.
     */
    static final byte PROPERTY_MAX_BUILTIN_PROPERTY = 6;

    // Offsets into the PDU buffer for header fields
    static final byte PDU_HDR_MAGIC = 0;
    static final byte PDU_HDR_VERSION = 1;
    static final byte PDU_HDR_CMD = 2;
    static final byte PDU_HDR_NUM_PROPERTIES = 3;
    static final byte PDU_HDR_PROPERTIES_OFFSET = 4;
    /**
     * The header length, and so the offset where properties start in PDUs built here.
     */
    static final byte PDU_HDR_MAX_LENGTH = 5;

    // The magic number which starts all discovery PDUs
    static final byte PDU_HDR_MAGIC_VALUE = (byte)0xA5;

    // The current version of the PDU
    static final byte PDU_CURRENT_VERSION = 1;

    /**
     * Used for decoding received strings. Encoding in setBuiltinProperty looks the charset up by
     * name instead.
     */
    private static final Charset UTF8_CHARSET =
        Charset.forName("UTF-8");

    // PDU Constructor
    DiscoveryPDU()
    {
        // Create a new PDU with empty space for the builtin
        // properties
        m_buffer = new byte[PDU_SIZE];
        // Next free byte for setBuiltinProperty. Properties are appended directly after the
        // header.
        m_dataSize = PDU_HDR_MAX_LENGTH;

        // Set up the PDU header in the buffer
        m_buffer[PDU_HDR_MAGIC] = PDU_HDR_MAGIC_VALUE;
        m_buffer[PDU_HDR_VERSION] = PDU_CURRENT_VERSION;
        // Every PDU built by this constructor is a discovery-services request.
        m_buffer[PDU_HDR_CMD] = CMD_DISCOVER_SERVICES_REQUEST;
        // The property count at byte 3 starts at zero because a new array is zero-filled.
        m_buffer[PDU_HDR_PROPERTIES_OFFSET] = PDU_HDR_MAX_LENGTH;

        // Set up the builtin properties with empty values
        clearBuiltinProperties();
    }

    /**
     * Create a PDU from a packet.
     * @param packet the datapacket received from the network
     * @throws DiscoveryException
     */
    DiscoveryPDU(DatagramPacket packet)
        throws DiscoveryException
    {
        // Kept only for error messages.
        m_sourceAddress = packet.getAddress().toString();

        if (packet.getLength() != PDU_SIZE)
        {
            String message = "Discarding invalid length PDU [";

            message += packet.getLength();
            message += " received from " + m_sourceAddress;
            throw new DiscoveryException(message);
        }

        // We have the data, so we can parse. To do this, we copy
        // the data to a new buffer, so that we're not tied up to
        // the buffer in the packet. That way we can reuse both the
        // packet and the buffer
        m_buffer = new byte[PDU_SIZE];
        // Cleared before parsing so builtins absent from the packet read as empty strings, never
        // null.
        clearBuiltinProperties();
        System.arraycopy(packet.getData(), 0, m_buffer, 0, PDU_SIZE);

        parse();
    }

    private void clearBuiltinProperties()
    {
        m_serviceName = "";
        m_serviceType = "";
        m_serviceAddress = "";
        m_requestedPropertyName = "";
        m_requestId = "";
    }

    /**
     * Return the raw PDU buffer so it can be sent
     * @return PDU byte array
     */
    final byte[] getPDU()
    {
        // Returns the internal array itself, so properties set afterwards appear in what is sent.
        return m_buffer;
    }

    /**
     * Set the request ID
     *
     * @param requestId
     */
    void setRequestID(String requestId)
    {
        setBuiltinProperty(PROPERTY_REQUEST_ID, requestId);
    }

    /**
     * Set a builtin property in the PDU. This is used for generating PDUs
     * to be sent.
     *
     * @param id the ID of the builtin
     * @param value the value to place in the PDU
     */
    void setBuiltinProperty(byte id, String value)
    {
        // Convert the value to UTF-8 so we can accomodate international characters
        byte[] bytes;

        try
        {
            bytes = value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // Bad luck, java doesn't support UTF-8
            bytes = value.getBytes();
        }
        int length = bytes.length;

        // Now add as a builtin to the PDU. The vast majority of strings
        // are much smaller than 255 characters, so we use a byte sized
        // length to identify the bytes that encode the string's content.
        assert(length != 0):
            "0 length value for builtin property " + id;
        // Each value must be 1 to 254 bytes and, together with its 3-byte prefix, fit inside the
        // PDU. These limits are checked only when assertions are enabled. For example, a 40-byte
        // request ID written right after the header moves m_dataSize from 5 to 48.
        assert(length < 255):
            "value too large for builtin property: " + id + '=' + value;
        assert(m_dataSize + length + 3 < PDU_SIZE):
            "builtin property overflows PDU: " + id + '=' + value;

        // This write order must match the builtin branch of parse.
        m_buffer[m_dataSize++] = PROPERTY_TYPE_BUILTIN;
        m_buffer[m_dataSize++] = id;
        // Lengths from 128 to 254 are stored as negative bytes. parse masks them with 0xFF, so a
        // length of 200 round-trips as 200.
        m_buffer[m_dataSize++] = (byte)length;

        System.arraycopy(bytes, 0, m_buffer, m_dataSize, length);
        m_dataSize += length;

        incrementNumProperties();
    }

    /**
     * Increment the number of properties in the PDU
     */
    private void incrementNumProperties()
    {
        byte numProperties = m_buffer[PDU_HDR_NUM_PROPERTIES];

        ++numProperties;
        // The count is one byte, so after 255 properties it would wrap to 0.
        assert(numProperties != 0);
        m_buffer[PDU_HDR_NUM_PROPERTIES] = numProperties;
    }

    /**
     * Parse a received PDU and build the accessor methods for receivers to
     * get a property value.
     *
     * @throws DiscoveryException on an invalid PDU
     */
    private void parse()
        throws DiscoveryException
    {
        // Make sure that we have a properly formatted PDU
        if (getHeaderMagic() != PDU_HDR_MAGIC_VALUE)
        {
            throw new DiscoveryException(
                "Invalid header in discovery PDU received from " + m_sourceAddress);
        }

        // The properties offset is an unsigned byte
        int offset = getPropertiesOffset() & 0xFF;

        // Now iterate over all of the properties
        final byte numProperties = getNumProperties();

        for (int i = 0; i < numProperties; ++i)
        {
            // Every read is bounds-checked first, so a corrupt length raises DiscoveryException
            // instead of ArrayIndexOutOfBoundsException.
            checkBounds(offset, 1);
            byte propertyType = m_buffer[offset++];

            if (propertyType == PROPERTY_TYPE_BUILTIN)
            {
                // Retrieve the property id
                checkBounds(offset, 2);
                // The preceding bounds check covers both the id byte and the length byte.
                byte id = m_buffer[offset++];
                assert(id < DiscoveryPDU.PROPERTY_MAX_BUILTIN_PROPERTY):
                    id;

                // Get the string value for the property; lengths are unsigned bytes
                int length = m_buffer[offset++] & 0xFF;
                checkBounds(offset, length);
                String value = new String(m_buffer, offset, length, UTF8_CHARSET);
                offset += length;

                setParsedBuiltinProperty(id, value);
            }
            else
            {
                // Any type other than builtin is parsed as dynamic. The assert rejects other types
                // only when assertions are on.
                assert(propertyType == PROPERTY_TYPE_DYNAMIC):
                    propertyType;

                // Find the name of the property and the value
                checkBounds(offset, 1);
                int nameLength = m_buffer[offset++] & 0xFF;
                // Covers the name plus the value-length byte that follows it.
                checkBounds(offset, nameLength + 1);
                String name = new String(m_buffer, offset, nameLength, UTF8_CHARSET);
                offset += nameLength;
                int valueLength = m_buffer[offset++] & 0xFF;
                checkBounds(offset, valueLength);
                String value = new
                    String(m_buffer, offset, valueLength, UTF8_CHARSET);
                offset += valueLength;

                setParsedDynamicProperty(name, value);
            }
        }
    }

    /**
     * Make sure that a field of the given length at the given offset lies
     * within the PDU buffer.
     *
     * @throws DiscoveryException if the field extends past the PDU
     */
    private void checkBounds(int offset, int length)
        throws DiscoveryException
    {
        // A field ending exactly at the end of the buffer is allowed.
        if (offset < 0 || length < 0 || offset + length > m_buffer.length)
        {
            throw new DiscoveryException(
                "Truncated discovery PDU received from " + m_sourceAddress);
        }
    }

    /**
     * Store the value of a builtin property. There is an accessor method for
     * each builtin property to get the value.
     *
     * @param id ID of the property
     * @param value value of the property
     */
    void setParsedBuiltinProperty(byte id, String value)
    {
        // Stores the value behind the matching getter. A repeated builtin keeps its last value.
        if (id == PROPERTY_SERVICE_NAME)
        {
            m_serviceName = value;
        }
        else if (id == PROPERTY_SERVICE_TYPE)
        {
            m_serviceType = value;
        }
        else if (id == PROPERTY_SERVICE_ADDRESS)
        {
            m_serviceAddress = value;
        }
        else if (id == PROPERTY_REQUESTED_PROPERTY_NAME)
        {
            m_requestedPropertyName = value;
        }
        else
        {
            assert(id == PROPERTY_REQUEST_ID):id;
            m_requestId = value;
        }
    }

    void setParsedDynamicProperty(String name, String value)
    {
        // Names are expected to be unique within a PDU. With assertions off, a repeated name keeps
        // its last value.
        assert(m_dynamicProperties.containsKey(name) == false):name;
        m_dynamicProperties.put(name, value);
    }

    byte getHeaderMagic()
    {
        return m_buffer[PDU_HDR_MAGIC];
    }

    byte getCmd()
    {
        return m_buffer[PDU_HDR_CMD];
    }

    byte getVersion()
    {
        return m_buffer[PDU_HDR_VERSION];
    }

    byte getPropertiesOffset()
    {
        return m_buffer[PDU_HDR_PROPERTIES_OFFSET];
    }

    byte getNumProperties()
    {
        return m_buffer[PDU_HDR_NUM_PROPERTIES];
    }

    String getRequestId()
    {
        return m_requestId;
    }

    String getServiceName()
    {
        return m_serviceName;
    }

    String getServiceType()
    {
        return m_serviceType;
    }

    String getServiceAddress()
    {
        return m_serviceAddress;
    }

    String getRequestedPropertyName()
    {
        return m_requestedPropertyName;
    }

    /**
     * True only for the three response commands. Requests and unknown commands return false.
     */
    boolean isResponse()
    {
        byte cmd = getCmd();

        return (cmd == CMD_DISCOVER_SERVICES_RESPONSE ||
            cmd == CMD_DISCOVER_PROPERTY_NAMES_RESPONSE ||
            cmd == CMD_GET_PROPERTY_RESPONSE);
    }

    String getCmdName()
    {
        byte cmd = getCmd();

        if (cmd == CMD_DISCOVER_SERVICES_REQUEST)
        {
            return "DiscoveryServicesRequest";
        }
        else if (cmd == CMD_DISCOVER_PROPERTY_NAMES_REQUEST)
        {
            return "DiscoveryPropertyNamesRequest";
        }
        else if (cmd == CMD_GET_PROPERTY_REQUEST)
        {
            return "GetPropertyRequest";
        }
        else if (cmd == CMD_DISCOVER_SERVICES_RESPONSE)
        {
            return "DiscoveryServicesResponse";
        }
        else if (cmd == CMD_DISCOVER_PROPERTY_NAMES_RESPONSE)
        {
            return "DiscoveryPropertyNamesResponse";
        }
        else if (cmd == CMD_GET_PROPERTY_RESPONSE)
        {
            return "GetPropertyResponse";
        }
        // Unknown values are shown numerically so dumps stay readable.
        return "Unknown cmd " + cmd;
    }

    /**
     * Return a string summarizing the PDU for debugging.
     */
    String dumpPDU()
    {
        StringBuilder sb = new StringBuilder();

        // %x on a negative byte prints its unsigned value, so (byte)0xA5 prints a5.
        sb.append(String.format("%2x", getHeaderMagic()));
        sb.append(':');
        sb.append(getVersion());
        sb.append(':');
        sb.append(getCmdName());
        sb.append(':');
        sb.append(getNumProperties());
        sb.append(':');
        sb.append(getRequestId());
        sb.append(':');
        sb.append(getServiceName());
        sb.append(':');
        sb.append(getServiceType());
        sb.append(':');
        sb.append(getServiceAddress());
        sb.append(':');
        sb.append(getRequestedPropertyName());
        // Dynamic properties follow in HashMap order, which is unspecified.
        for (Map.Entry<String, String> entry : m_dynamicProperties.entrySet())
        {
            sb.append(':');
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
        }

        return sb.toString();
    }

    // The builtin properties carried in the PDU
    private String m_serviceName;
    private String m_serviceType;
    private String m_serviceAddress;
    private String m_requestedPropertyName;
    private String m_requestId;
    private byte[] m_buffer;
    /**
     * Meaningful only for PDUs being built, since received PDUs never append.
     */
    private int m_dataSize;
    /**
     * Set only for received PDUs, and null for PDUs built locally.
     */
    private String m_sourceAddress;

    // The hashmap is used to store the names and values of properties
    // that are registered with arbitrary names
    private HashMap<String, String> m_dynamicProperties = new
        HashMap<String, String>();
}
