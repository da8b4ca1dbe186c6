package com.lanbeto.platform.management.protocol;

import com.lanbeto.platform.management.Output;
import com.lanbeto.platform.management.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Response represents the response from the server.
 */
public class Response extends Protocol {
    /**
     * The framed prefix a well-formed reply must start with; decoding begins right after it.
     */
    private static final String _RESPONSE_START =
            StartReady + ">\r\n" + "switchadmin:";

    private final static long _STATUS_SIZE_BYTES = 4L;
    private final Output m_output;

    /**
     * Create a new Response
     * @param output output for messages and formatting
     */
    public Response(Output output) {
        super(MessageType.Result);
        m_output = output;
        reset();
    }

    /**
     * Return string representation
     * @return string representation of the response
     */
    @Override
    public String toString() {
        final String completed = m_completionFlag == CompleteFlag ? "COMPLETE" : "NOT COMPLETE";
        final String statusValue = m_status == StatusOk ? "OK" : "FAILED";
        final Integer length = m_pdu == null ? 0 : m_pdu.length;
        return "Response(" + length + ")\n" +
                "{" +
                "\n\tmessageType = " + getMessageType() +
                "\n\tversions = " + m_versions +
                "\n\tcommandId = " + m_commandIdentifier +
                "\n\tcompleteFlag = " + completed +
                "\n\tstatus = " + statusValue+
                "\n\tpollInterval = " + m_pollInterval +
                "\n\tresponseMessage = " + m_responseMessage +
                "\n\tmessages = " + m_messages +
                "\n}";
    }

    /**
     * validate prints each message of the response with its level (INFO, WARNING or ERROR)
     * and fails on a version fault, an unexpected result type or an incomplete result
     */
    public void validate() {
        if (m_messages != null) {
            for (Message m : m_messages) {
                switch (m.status) {
                    case OK:
                        m_output.print("INFO: ["+ m.code + "] : " + m.message);
                        break;
                    case WARNING:
                        m_output.print("WARNING: ["+ m.code + "] : " + m.message);
                        break;
                    case ERROR:
                        m_output.print("ERROR: ["+ m.code + "] : " + m.message);
                        break;
                    default:
                        break;
                }
            }
        }
        if (getMessageType() == MessageType.VersionFault) {
            String message = "The node does not support the client's protocol version.  The node must be upgraded " +
                    "to a more current version.  The supported protocol version is "+ VersionValue + ". " +
                            "The node supports these protocol versions " + getVersions() + ". ";
            m_output.fail(message + this);
        }
        if (getMessageType() != MessageType.Result) {
            m_output.fail("Unexpected result type received " + this);
        }
        if (m_completionFlag != CompleteFlag) {
            m_output.fail("Unexpected incomplete result received " + this);
        }
    }

    /**
     * parseResultMessage expects the response message encoded in what
     * appears to be xml like tags.  It will attempt to find the value
     * associated with the specified tag.
     * @param name  the value tag to retrieve from the response message
     * @return String containing the value for the tag or null if one
     * cannot be found.
     */
    public String parseResultMessage(String name) {
        assert m_responseMessage != null;
        final String beginstr = "<" + name + ">";
        final String endstr = "</" + name + ">";
        String result = null;
        int begin;
        if ((begin = m_responseMessage.indexOf(beginstr, 0)) != -1) {
            final int end = m_responseMessage.indexOf(endstr, begin);
            if (end != -1) {
                assert end > begin : end + ":" + begin;
                begin += beginstr.length();
                result = m_responseMessage.substring(begin, end);
            }
        }
        return result;
    }

    /**
     * Collects every tagged value in order. Each search resumes at the previous end tag, and the
     * loop stops when either tag is no longer found. No matches gives an empty list.
     */
    public List<String> parseResultMessageMultiple(String name) {
        assert m_responseMessage != null;

        final String beginstr = "<" + name + ">";
        final String endstr = "</" + name + ">";
        final List<String> resultList = new ArrayList<String>();

        int begin = 0, end = 0;
        while (begin >= 0 && end >= 0) {
            if ((begin = m_responseMessage.indexOf(beginstr, end)) != -1) {
                end = m_responseMessage.indexOf(endstr, begin);
                if (end != -1) {
                    assert end > begin : end + ":" + begin;
                    begin += beginstr.length();
                    resultList.add(m_responseMessage.substring(begin, end));
                }
            }
        }
        return resultList;
    }

    /**
     * Decode the response in the specified byte array
     * @param encodedResponse the encoded response
     * @throws DataError unable to decode response
     */
    public void decode(byte encodedResponse[]) throws DataError {
        assert encodedResponse != null;
        assert encodedResponse.length > 0;
        assert m_index == 0;

        //Copy the response into the buffer.
        m_pdu = new byte[encodedResponse.length];
        System.arraycopy(encodedResponse, 0, m_pdu, 0, m_pdu.length);
        //If it doesn't start with _RESPONSE_START, parse the messages out of the raw response
        String response = new String(m_pdu);
        // A reply without the framed prefix is treated as raw text. It is always marked failed,
        // and it is rejected if no messages can be parsed from it.
        if (!response.startsWith(_RESPONSE_START)) {
            m_messages.clear();
            m_messages.addAll(Utils.parseResponse(m_pdu));
            m_status = Protocol.StatusFailed;
            setMessageType(MessageType.Result);
            if (m_messages.isEmpty()) {
                String error = "Invalid response:" + response;
                m_output.print(error);
                throw new DataError(error);
            }
        } else {
            m_index = _RESPONSE_START.length();

            //Pull out all meta-data name value pairs.
            final long numberOfMetaDataPairs = getLength();
            for (long i=0; i<numberOfMetaDataPairs; i++) {
                final String name = getString();
                final String value = getString();
                if (name.equals(VersionName)) {
                    m_versions.add(value);
                }
            }
            assert supportedVersion() : this;
            // Assertions may be off, so a reply that ends after the metadata would make the next
            // read throw ArrayIndexOutOfBoundsException.
            assert m_index < m_pdu.length : m_index + ":" + m_pdu.length;
            final byte token = m_pdu[m_index];
            m_index++;
            if (token == ResultToken) {
                setMessageType(MessageType.Result);
                decodeResult();
            } else if (token == VersionFaultToken) {
                setMessageType(MessageType.VersionFault);
                decodeVersionFault();
            } else {
                throw new DataError("Unsupported response token [" + token + "] received from the node. " + this);
            }
        }
    }

    /**
     * Get the response's command identifier
     * @return command identifier
     */
    public String getCommandIdentifier() {
        return m_commandIdentifier;
    }

    /**
     * Get the response's completion flag.
     * @return the response's completion flag
     */
    public int getCompletionFlag() {
        return m_completionFlag;
    }

    /**
     * Set the response's completion flag
     * @param completionFlag the response's completion flag
     */
    public void setCompletionFlag(int completionFlag) {
        m_completionFlag = completionFlag;
    }

    /**
     * Get the status of the command execution
     * @return  StatusOk if succeeded, StatusFailed if error occurred
     */
    public int getStatus() {
        return m_status;
    }

    /**
     * Set the status of the command execution
     * @param status status of the command execution
     */
    public void setStatus(int status) {
        m_status = status;
    }

    /**
     * Get the response's message
     * @return response's message
     */
    public String getResponseMessage() {
        assert m_responseMessage != null;
        return m_responseMessage;
    }

    /**
     * Set the response message
     * @param responseMessage the result message
     */
    public void setResponseMessage(String responseMessage) {
        assert responseMessage != null;
        m_responseMessage = responseMessage;
    }

    /**
     * Get all of the messages associated with the response
     * @return list of the response messages
     */
    public ArrayList<Message> getMessages() {
        return new ArrayList<Message>(m_messages);
    }

    /**
     * Return the Versions from the server.
     * @return The versions as a array of Strings.
     */
    public ArrayList<String> getVersions()
    {
        return new ArrayList<String>(m_versions);
    }

    /**
     * Set the Versions.  The value is stored with an array of Strings.
     * @param versions The versions as a array of Strings.
     */
    public void setVersions(ArrayList<String> versions)
    {
        m_versions.addAll(versions);
    }

    /**
     * Initializes the response from a different response object.
     * @param response The response to copy to this response.
     */
    public void initializeFrom(Response response) {
        m_pdu = response.m_pdu;
        setStatus(response.getStatus());
        setMessageType(response.getMessageType());
        setCompletionFlag(response.getCompletionFlag());
        setVersions(response.getVersions());
        final ArrayList<Message> messages = response.getMessages();
        if (!messages.isEmpty()) {
            m_messages.addAll(messages);
        }
    }

    private boolean supportedVersion()
    {
        boolean supported = false;
        for (String v : m_versions) {
            if (v.equals(VersionValue)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    /**
     * Decode the length field from the byte stream
     * @return  the length field of the response
     */
    private long getLength() {
        assert m_pdu != null;
        assert m_pdu.length >= m_index + LengthSize : m_pdu.length;
        requireAvailable(LengthSize);

        final byte[] ba = new byte[LengthSize];
        int base = m_index;
        for (int i=0; i<LengthSize; i++) {
            ba[i] = m_pdu[base++];
        }

        final long length = decodeLength(ba);
        m_index+= LengthSize;
        return length;
    }

    /**
     * Obtains the status value from the response.
     * @return The status value of the response.
     */
    private int getStatusValue()
    {
        assert m_pdu != null;
        assert m_pdu.length >= m_index + _STATUS_SIZE_BYTES : m_pdu.length;
        requireAvailable(_STATUS_SIZE_BYTES);

        final byte[] buf = new byte[(int)_STATUS_SIZE_BYTES];
        int base = m_index;
        for (int i=0; i<_STATUS_SIZE_BYTES; i++) {
            buf[i] = m_pdu[base++];
        }
        final byte locbuf[] = {0, 0, 0, 0};
        final ByteBuffer bb = ByteBuffer.wrap(locbuf);
        bb.order(NetworkByteOrder);
        bb.put(buf);
        final int responseStatus = bb.getInt(0);
        m_index += _STATUS_SIZE_BYTES;
        return responseStatus;
    }

    /**
     * decode a string from the byte stream
     * @return The string
     */
    private String getString() {
        final long length = getLength();

        if (length == 0) {
            return "";
        }

        assert m_pdu != null;
        assert m_pdu.length >= m_index + length : m_pdu.length;
        requireAvailable(length);
        final String value = new String(m_pdu, m_index, (int)length);
        m_index += length;
        return value;
    }

    /**
     * Parse a list of Strings off the response.
     * @return The list of Strings.
     */
    private String[] getStringList() {
        final long size = getLength();
        // Each string needs at least an 8-byte length field, so a count above remaining/8 cannot
        // fit. With 20 bytes left, at most 2 strings are allowed. This stops a corrupt count from
        // allocating a huge array.
        if (size < 0 || size > (m_pdu.length - m_index) / LengthSize) {
            throw new IndexOutOfBoundsException("String list size " + size
                    + " exceeds the remaining response data");
        }
        final String result[] = new String[(int)size];
        for (int i=0; i<size; i++) {
            result[i] = getString();
        }
        return result;
    }

    /**
     * Ensure that the given number of bytes remains in the response.
     * @param count the number of bytes required
     */
    private void requireAvailable(long count) {
        final long remaining = m_pdu.length - m_index;
        if (count < 0 || count > remaining) {
            throw new IndexOutOfBoundsException("Response field of " + count
                    + " bytes exceeds the remaining " + remaining + " bytes");
        }
    }

    /**
     * Decode a version fault message
     */
    private void decodeVersionFault() {
        assert getMessageType() == MessageType.VersionFault : getMessageType();
        final String versions[] = getStringList();
        m_versions.addAll(Arrays.asList(versions));
    }

    /**
     * Decode the result of the command execution
     */
    private void decodeResult() {
        assert getMessageType() == MessageType.Result : getMessageType();

        m_commandIdentifier = getString();
        m_completionFlag = getStatusValue();
        m_status = getStatusValue();
        m_pollInterval = getStatusValue();
        m_responseMessage = getString();
    }

    /**
     * Reset the Response back to its initial state.
     */
    private void reset() {
        m_commandIdentifier = null;
        m_completionFlag = Protocol.IncompleteFlag;
        m_status = Protocol.StatusOk;
        m_pollInterval = 0;
        m_responseMessage = "";
        m_messages.clear();
        m_pdu = null;
        m_index = 0;
        m_versions.clear();
    }

    /**
     * Data members
     */
    private final ArrayList<Message> m_messages = new ArrayList<Message>();
    private String m_responseMessage = "";
    private int m_pollInterval;
    private int m_status;
    private int m_completionFlag;
    private String m_commandIdentifier;
    private final ArrayList<String> m_versions = new ArrayList<String>();
    private byte m_pdu[];
    private int m_index;
}
