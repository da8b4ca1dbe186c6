package com.lanbeto.platform.management.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The Request class is used to build a request.
 */
public class Request extends Protocol {
    private static final int _DEFAULT_BUFFER_SIZE = 512;
    private static final String _REQUEST_HEADER = "switchadmin:";

    /**
     * Create a new Request.
     * @param target    The name of the target node to execute the command on
     * @param command    The command name to execute
     * @param messageType  The type of request
     */
    public Request(String target, String command, MessageType messageType) {
        super(messageType);
        m_buffer.reset();
        m_target = target;
        m_command = command;
    }

    public String toString() {
        String s = "Request("+m_buffer.size()+")\n"+
                "{"+
                "\n\tmessageType = "+getMessageType() +
                "\n\tversion = "+VersionValue +
                "\n\tcommand = " + m_command +
                "\n\ttarget = " + m_target +
                "\n\tglobalParameters = " + printParameters(m_globalParameters) +
                "\n\tcommandParameters = " + printParameters(m_commandParameters) +
                "\n\tresourceData = " + printParameters(m_resourceData) +
                "\n}";
        return s;
    }

    public String getCommand()
    {
        return m_command;
    }

    /**
     * Encode this Request into a byte stream
     */
    public void encode() {
        assert m_encoded == false : toString();
        switch (getMessageType()) {
            case GetTargetList:
                encodeGetTargetList();
                break;

            case Help:
                encodeHelp();
                break;

            case Execute:
                encodeExecute();
                break;

            case Poll:
                encodePoll();
                break;

            default:
                assert false : this;
                break;
        }
        m_encoded = true;
    }

    /**
     * Returns the encoded request in a byte array. You must call Request.encode() first otherwise an
     * empty array will be returned.
     * @return the encoded request or empty byte array
     */
    public byte[] getEncodedRequest() {
        assert m_encoded : this;
        assert m_buffer.size() == m_buffer.toByteArray().length;
        return m_buffer.toByteArray();
    }

    /**
     * Add a command parameter by name and value
     * @param name   The name of the command parameter
     * @param value  The String value of the command parameter
     */
    public void addCommandParameter(String name, String value) {
        assert m_commandParameters != null;
        assert !m_commandParameters.containsKey(name) : name;
        ByteBuffer bytes = ByteBuffer.wrap(value.getBytes());
        m_commandParameters.put(name, bytes);
    }

    /**
     * Add a command parameter by name and value
     * @param name   The name of the command parameter
     * @param value  The value of the command parameter represented by a ByteBuffer
     */
    public void addCommandParameter(String name, ByteBuffer value) {
        assert m_commandParameters != null;
        assert !m_commandParameters.containsKey(name) : name;
        m_commandParameters.put(name, value);
    }

    /**
     * Add a global parameter by name and value
     * @param name   The name of the global parameter
     * @param value  The String value of the global parameter
     */
    public void addGlobalParameter(String name, String value) {
        assert m_globalParameters != null;
        assert !m_globalParameters.containsKey(name) : name;
        ByteBuffer bytes = ByteBuffer.wrap(value.getBytes());
        m_globalParameters.put(name, bytes);
    }

    /**
     * Return the copy of the hash map of command parameters.  The key is the
     * name of the command parameter and the value is a ByteBuffer of the
     * value of the parameter.
     * @return A hash map of the command parameters.
     */
    public HashMap<String, ByteBuffer> getCommandParameters()
    {
        assert m_commandParameters != null;
        return new HashMap<String, ByteBuffer>(m_commandParameters);
    }

    /**
     * Reset all of the command and global parameters and clear all of the data.
     */
    public void reset() {
        assert m_commandParameters != null;
        assert m_globalParameters != null;
        assert m_resourceData != null;
        assert m_buffer != null;

        m_commandParameters.clear();
        m_globalParameters.clear();
        m_resourceData.clear();
        m_encoded = false;
        m_buffer.reset();
    }

    /**
     * Set global parameters using Request object as model.
     * @param request   The Request interface containing the parameters to set
     */
    public void setGlobalParameters(Request request) {
        assert m_globalParameters != null;
        // Replaces rather than merges. The ByteBuffer values are shared with the other request,
        // not copied.
        m_globalParameters.clear();
        m_globalParameters.putAll(request.m_globalParameters);
    }

    /**
     * Encode the length field into the byte stream
     * @param length   The length value
     */
    private void setLength(long length) {
        byte[] bytes = encodeLength(length);
        m_buffer.write(bytes, 0, bytes.length);
    }

    /**
     * Encode a string in the byte stream
     * @param value  The string value
     */
    private void setString(String value) {
        byte[] bytes = value.getBytes();
        setLength(bytes.length);
        assert (value.length() == bytes.length) : value.length() + ":" + bytes.length;
        m_buffer.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the whole backing array, whatever the buffer's position or limit.
     */
    private void setString(ByteBuffer value) {
        byte[] bytes = value.array();
        setLength(bytes.length);
        m_buffer.write(bytes, 0, bytes.length);
    }

    /**
     * Write the request header to the byte stream
     */
    private void setHeader() {
        byte[] ba = _REQUEST_HEADER.getBytes();
        m_buffer.write(ba, 0, ba.length);
        setLength(1);
        setString(VersionName);
        setString(VersionValue);
    }

    /**
     * Encode a list of name value pairs into the stream
     * @param pairs  HashMap of name value pairs
     */
    private void setNameValuePairs(HashMap<String, ByteBuffer> pairs) {
        assert pairs != null;

        //Set the number of pairs.
        setLength(pairs.size());

        if (pairs.isEmpty()) {
            return;
        }

        //Set each of the name value pairs.
        for (Map.Entry<String,ByteBuffer> e : pairs.entrySet()) {
            setString(e.getKey());
            setString(e.getValue());
        }
    }

    /**
     * Encode a Get Target List message in the wire protocol to request that the target set be returned
     */
    private void encodeGetTargetList() {
        setHeader();
        m_buffer.write(Protocol.GetTargetListToken);
        setNameValuePairs(m_globalParameters);
    }

    /**
     * Encode a Help message in the wire protocol to request the help for the specified target
     */
    private void encodeHelp() {
        setHeader();
        m_buffer.write(Protocol.HelpToken);
        setString(m_target);
        setNameValuePairs(m_globalParameters);
    }

    /**
     * Encode the message in the wire protocol to request the execution of a command on the specified target
     */
    private void encodeExecute() {
        setHeader();
        m_buffer.write(Protocol.ExecuteToken);
        setString(m_target);
        setString(m_command);
        setNameValuePairs(m_globalParameters);
        setNameValuePairs(m_commandParameters);
        setNameValuePairs(m_resourceData);
    }

    private void encodePoll() {
        setHeader();
        //Write the poll command.
        m_buffer.write(Protocol.PollToken);
        //Write the global parameters.
        setNameValuePairs(m_globalParameters);
        //Write the command identifier.
        setString(m_command);
    }

    /**
     * Debug only. The bytes are decoded with the default charset, and any value that is not pure
     * US-ASCII prints as <BINARY>. An empty map prints "[ ]".
     */
    private String printParameters(HashMap<String, ByteBuffer> parameters) {
        /**
         * We want to simply report parameters in the debug output.  Some of the
         * parameters may be binary in which case we want to print binary instead
         * what is really in the buffer.
         */
        CharsetEncoder asciiEncoder =
                Charset.forName("US-ASCII").newEncoder();
        if (parameters.isEmpty()) {
            return "[ ]";
        }

        StringBuilder values = new StringBuilder();
        for (Map.Entry<String,ByteBuffer> e : parameters.entrySet()) {
            String value = new String(e.getValue().array());
            if (!asciiEncoder.canEncode(value)) {
                value = "<BINARY>";
            }
            values.append("[");
            values.append(e.getKey());
            values.append("=");
            values.append(value);
            values.append("]");
        }
        return values.toString();
    }

    /**
     * Data members
     */
    private final String m_target;
    private final String m_command;
    private boolean m_encoded = false;
    private final HashMap<String, ByteBuffer> m_commandParameters = new HashMap<String, ByteBuffer>();
    private final HashMap<String, ByteBuffer> m_globalParameters = new HashMap<String, ByteBuffer>();
    private final HashMap<String, ByteBuffer> m_resourceData = new HashMap<String, ByteBuffer>();
    private final ByteArrayOutputStream m_buffer = new ByteArrayOutputStream(_DEFAULT_BUFFER_SIZE);
}
