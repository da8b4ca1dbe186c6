/*
 * Opens a TLS socket to a node service, authenticates, and exchanges length-prefixed frames over
 * it. connect must run first: it builds the socket factory in initialize, opens and handshakes the
 * socket, then sends the authenticate command through processMessage. Raw commands go through
 * sendMessage and readMessage. readMessage gathers frames from readBuffer until one carries a
 * "<ready" marker. Plugin requests instead loop in readPluginResponse, polling for further chunks
 * until one is complete or reports an error. Every I/O failure calls reset, which drops the socket
 * and streams so that isConnected turns false.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Message;
import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class Connection
{
    final GlobalContext m_context;
    private final NodeService m_nodeService;
    private SSLSocketFactory m_socketFactory;
    private SSLSocket m_socket;
    private String m_clientAlias;
    private OutputStream m_out;
    private InputStream m_in;
    /**
     * Holds the frames of one readMessage call; it is cleared at the start of each call and
     * reused, so readMessage returns a toByteArray copy rather than the buffer itself.
     */
    private final ByteArrayOutputStream m_buf;
    private final Output m_output;
    private static final String _CERTIFICATE_NAME = "lanbetoCA.cer";
    private static final String _DEFAULT_CLIENT_ALIAS = "mykey";
    private static final String _DEFAULT_TRUST_MANAGER_ALGORITHM = "SunX509";
    /**
     * Joins username and password in the authenticate request; traceSendMessage splits on it to
     * mask the password.
     */
    private static final String _AUTHENTICATE_SEPARATOR = "|#|";
    /**
     * Used as the initial capacity of m_buf and as the largest chunk readBuffer reads at once.
     */
    private static final int _DEFAULT_BUFFER_SIZE = 512;

    /**
     * Thrown only by processMessageRecoverableError, so that callers can recover from an error the
     * node reports.
     */
    static class ClientFailure extends Exception
    {
        private static final long serialVersionUID = 1L;

        ClientFailure(String message)
        {
            super(message);
        }
    }

    Connection(GlobalContext context, NodeService nodeService)
    {
        m_context = context;
        m_nodeService = nodeService;
        m_output = context.getOutputHandler();
        m_clientAlias = _DEFAULT_CLIENT_ALIAS;
        m_buf = new ByteArrayOutputStream(_DEFAULT_BUFFER_SIZE);
    }

    /**
     * Writes the encoded length, then the payload, then flushes, so the node always sees a full
     * frame header before the data; requires a live connection and non-empty data.
     */
    void sendMessage(byte[] data) {
        assert m_out != null : this;
        assert isConnected() : this;
        long length = data.length;
        assert length > 0 : this;
        traceSendMessage(data);
        try {
            m_out.write(Protocol.encodeLength(length));
            m_out.write(data);
            m_out.flush();
        }
        catch (IOException ex) {
            reset();
            m_output.fail("Send failure to node.", ex);
        }
    }

    /**
     * Reads frames until one whose text contains "<ready" and returns every frame read so far,
     * marker frame included, as one array. For example, frames "<a/>" then "<ready/>" come back as
     * their concatenated bytes.
     */
    byte[] readMessage(boolean trace)
    {
        m_buf.reset();

        String message;
        do {
            byte[] buffer = readBuffer();
            m_buf.write(buffer, 0, buffer.length);
            // The marker is tested in each frame on its own, not in the accumulated buffer.
            message = new String(buffer);
        } while (!message.contains("<ready"));

        traceReadMessage(trace);
        return m_buf.toByteArray();
    }

    void connect()
    {
        Options options = m_context.getOptions();

        String username = options.getUserName();
        String password = options.getPassword();

        m_output.verbosePrint("Connecting to " + m_nodeService.address);

        // Must run before the socket is created, since it sets m_socketFactory.
        initialize(options);

        try
        {
            m_socket = (SSLSocket)m_socketFactory.createSocket(m_nodeService.host, m_nodeService.port);
            m_socket.setKeepAlive(true);
            m_socket.setTcpNoDelay(true);
            // Forces the TLS handshake now, so certificate problems surface here as an IOException
            // rather than at the first write.
            m_socket.startHandshake();
            m_out = m_socket.getOutputStream();
            m_in = m_socket.getInputStream();
        }
        catch (IOException | IllegalArgumentException ex)
        {
            reset();
            m_output.fail("Connection failed to " + m_nodeService.address + ":" + ex);
        }

        // Builds the command text, a space and the username, and when a password is set, the
        // separator and the password; user "admin" with password "pw" gives the command followed
        // by " admin|#|pw".
        StringBuilder request = new StringBuilder();
        request.append(CoordinatorCommand.AUTHENTICATE);
        request.append(" ");
        request.append(username);
        if (password != null)
        {
            request.append(_AUTHENTICATE_SEPARATOR);
            request.append(password);
        }
        // processMessage reports any ERROR message in the reply, so a rejected login is reported
        // here.
        processMessage(request.toString().getBytes());

        m_output.verbosePrint("Connected to " + m_nodeService.address);
    }

    boolean isConnected()
    {
        // connect sets all three and reset clears all three, so they are present together or
        // absent together.
        return m_socket != null && m_in != null && m_out != null;
    }

    /**
     * Synchronized on the same monitor as the other exchange methods, so one caller's request and
     * its response chunks never interleave with another's.
     */
    synchronized Response sendPluginRequest(Request request)
    {
        request.encode();
        sendRequest(request);
        return readPluginResponse(request);
    }

    /**
     * Each message is decoded as one chunk, and its text is appended to the running response, e.g.
     * "ab" then "cd" gives "abcd". The loop stops at a chunk with the completion flag or a status
     * other than OK; otherwise it traces that chunk and sends a poll for the next one.
     */
    synchronized Response readPluginResponse(Request request)
    {
        Response response = new Response(m_output);
        while (true)
        {
            Response partialResponse = new Response(m_output);
            byte[] encodedResponse = readMessage(false);
            try
            {
                partialResponse.decode(encodedResponse);
            }
            catch (Protocol.DataError ex)
            {
                m_output.fail("Failed to decode response", ex);
            }

            response.setResponseMessage(response.getResponseMessage().concat(
                            partialResponse.getResponseMessage()));

            /* Done when the completion flag is set or an error status is returned. */
            Boolean done = false;
            if (partialResponse.getCompletionFlag() == Protocol.CompleteFlag || partialResponse.getStatus() != Protocol.StatusOk)
            {
                done = true;
            }
            if (done)
            {
                // Everything but the accumulated message is taken from the final chunk.
                response.initializeFrom(partialResponse);
                traceResponse(response);
                return response;
            }

            // Need to log this here - request is logged later
            traceResponse(partialResponse);

            /* Poll to receive the next response chunk */
            Request poll = new Request("",
                            partialResponse.getCommandIdentifier(),
                            Protocol.MessageType.Poll);
            // The poll carries an empty body and the chunk's command identifier, and copies its
            // global parameters from the original request so that it matches the original
            // exchange.
            poll.setGlobalParameters(request);
            poll.encode();
            sendRequest(poll);
        }
    }

    /**
     * Uses the same length-then-payload framing as sendMessage, but sends the request's encoded
     * bytes, so the request must have been encoded first, as both callers do.
     */
    void sendRequest(Request request)
    {
        traceRequest(request);
        assert m_out != null : this;
        byte[] data = request.getEncodedRequest();
        long length = data.length;
        assert length > 0 : this;
        try
        {
            m_out.write(Protocol.encodeLength(length));
            m_out.write(data);
            m_out.flush();
        }
        catch (IOException ex)
        {
            reset();
            m_output.fail("Send to node failed", ex);
        }
    }

    void verifyRequestSucceeded(Response response)
    {
        response.validate();

        if (response.getStatus() != Protocol.StatusOk)
        {
            // The status is handed to fail together with the node's message.
            m_output.fail(response.getResponseMessage(), response.getStatus());
        }
    }

    void close()
    {
        // Returns without doing anything if the socket was never opened or was already reset.
        if (m_socket == null)
        {
            return;
        }
        try
        {
            m_socket.close();
        }
        catch (@SuppressWarnings("unused") IOException e)
        {
            // We're shutting down so there's nothing much we can do here
        }
        m_output.verbosePrint("Closed connection to node " + m_nodeService.address);
        reset();
    }

    /**
     * Performs one raw round trip and checks every parsed message, calling fail for each ERROR;
     * the full raw reply is returned for the caller to parse further.
     */
    synchronized byte[] processMessage(byte[] message)
    {
        sendMessage(message);
        byte[] encodedResponse = readMessage(true /* trace */);
        ArrayList<Message> messages = Utils.parseResponse(encodedResponse);
        for (Message m : messages)
        {
            if (m.status == Message.Status.ERROR)
            {
                m_output.fail("Error: [" + m.code + "] : " + m.message);
            }
        }
        return encodedResponse;
    }

    /**
     * Allow errors to be returned from the method rather than causing failure
     * and termination of the client.
     *
     * @param message
     * @return response
     * @throws ClientFailure
     */
    synchronized byte[] processMessageRecoverableError(byte[] message) throws ClientFailure
    {
        sendMessage(message);
        byte[] encodedResponse = readMessage(true /* trace */);
        ArrayList<Message> messages = Utils.parseResponse(encodedResponse);
        for (Message m : messages)
        {
            if (m.status == Message.Status.ERROR)
            {
                // Throws on the first ERROR message, so later messages in the same reply are not
                // checked.
                throw new ClientFailure("Error: [" + m.code + "] : " + m.message);
            }
        }
        return encodedResponse;
    }

    private void traceRequest(Request request)
    {
        if (m_output.isVerboseEnabled())
        {
            m_output.verbosePrint(request.toString());
        }
    }

    private void traceResponse(Response response)
    {
        if (m_output.isVerboseEnabled())
        {
            m_output.verbosePrint(response.toString());
        }
    }

    /**
     * Text that US-ASCII cannot encode is shown as "<BINARY>". For an authenticate command
     * everything after the separator is masked, so "... admin|#|pw" traces as "... admin|#|*****".
     * The mask is appended even when no password was sent.
     */
    private void traceSendMessage(byte[] data)
    {
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        if (!m_output.isVerboseEnabled())
        {
            return;
        }
        String value = new String(data);
        if (!asciiEncoder.canEncode(value))
        {
            value = "<BINARY>";
        }
        else if (value.startsWith(CoordinatorCommand.AUTHENTICATE.toString()))
        {
            // Extract username and prevent password from being output to trace.
            // String.split uses a regular expression and _AUTHENTICATE_SEPARATOR
            // contains regex characters.
            String fields[] = value.split(Pattern.quote(_AUTHENTICATE_SEPARATOR));
            assert fields.length > 0 : value + ":" + fields.length;
            value = fields[0] + _AUTHENTICATE_SEPARATOR + "*****";
        }
        m_output.verbosePrint("Send(" + data.length + "):\n{\n\t" + value + "\n}");
    }

    private void traceReadMessage(boolean trace) {
        if (m_output.isVerboseEnabled() && trace) {
            // Newlines are indented with tabs so that a multi-line reply stays inside the braces
            // of the trace block.
            String value = new String(m_buf.toByteArray());
            value = value.replaceAll("\n", "\n\t");
            m_output.verbosePrint("Read(" + m_buf.size() + "):\n{\n\t" + value + "\n}");
        }
    }

    /**
     * Only drops the references; it does not close the socket, which close does before calling it.
     */
    private void reset()
    {

        m_output.verbosePrint("Connection.reset()");
        m_in = null;
        m_out = null;
        m_socket = null;
    }

    /**
     * Reads exactly one frame. The 8 length bytes may arrive over several reads; the frame
     * fails if the stream ends before all of them arrive.
     */
    private byte[] readBuffer()
    {
        assert m_in != null : this;
        assert isConnected() : this;
        // Read length first
        byte[] lenbuf = new byte[Protocol.LengthSize];
        int count = 0;
        int total = 0;
        try
        {
            // Loops because a read may return fewer bytes than asked; it stops when the header is
            // full or a read returns end of stream.
            while (total < Protocol.LengthSize
                   && (count = m_in.read(lenbuf, total, Protocol.LengthSize - total)) > 0)
            {
                total += count;
            }
        }
        catch (IOException ex)
        {
            reset();
            m_output.fail("Failure while reading from node", ex);
        }
        if (total != Protocol.LengthSize)
        {
            reset();
            m_output.fail("Read invalid length (" + total + ")");
        }
        // The range check makes the cast to int below lossless.
        long decodedLength = Protocol.decodeLength(lenbuf);
        if (decodedLength < 0 || decodedLength > Integer.MAX_VALUE)
        {
            reset();
            m_output.fail("Read invalid length (" + decodedLength + ")");
        }
        int length = (int)decodedLength;
        // Now read the actual data, growing the buffer as data arrives
        ByteArrayOutputStream data = new ByteArrayOutputStream(
                        Math.min(length, _DEFAULT_BUFFER_SIZE));
        byte[] chunk = new byte[_DEFAULT_BUFFER_SIZE];
        int cursor = 0;
        while (cursor < length)
        {
            assert cursor < length : cursor + ":" + length;
            try
            {
                // Not necessarily going to get everything on one read. For example,
                // input could exceed minimum MTU size.
                count = m_in.read(chunk, 0, Math.min(chunk.length, length - cursor));
            }
            catch (IOException ex)
            {
                reset();
                m_output.fail("Failure while reading from node", ex);
            }

            // A count of -1 means the stream ended before the declared length arrived.
            if (count < 0)
            {
                reset();
                m_output.fail("Connection to node terminated during read");
            }
            data.write(chunk, 0, count);
            cursor += count;
        }

        return data.toByteArray();
    }

    private void initialize(Options options)
    {
        SSLContext context = null;
        try
        {
            // Uses SunX509 unless the ssl.TrustManagerFactory.algorithm system property names
            // another algorithm.
            String algorithm = _DEFAULT_TRUST_MANAGER_ALGORITHM;
            String prop = System.getProperty("ssl.TrustManagerFactory.algorithm");
            if (prop != null) {
                m_output.debugPrint("Using custom trust manager factory algorithm [" + prop + "]");
                algorithm = prop;
            }
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(algorithm);
            // The key store holds the CA certificate named by _CERTIFICATE_NAME, loaded as a
            // trusted entry, and the trust managers check the node's certificate against it.
            KeyStore ks = KeyManager.loadKeyStore(
                           m_output, _CERTIFICATE_NAME, true /* isTrusted */,
                           null /* returns first certificate in file*/);
            trustFactory.init(ks);
            context = SSLContext.getInstance("TLSv1.2");
            javax.net.ssl.KeyManager[] mgrs = null;
            // The null key managers and the null random source leave those choices to the
            // installed providers' defaults.
            context.init(mgrs, trustFactory.getTrustManagers(), null);
            m_socketFactory = context.getSocketFactory();
        }
        catch (NoSuchAlgorithmException ex)
        {
            m_output.fail("Failed to initialize key manager because the algorithm ["
                            + ex.getMessage()
                            + "] could not be found.\n"
                            + "Check that your JRE supports this algorithm, or specify "
                            + "another via the \nssl.TrustManagerFactory.algorithm "
                            + "system property.");
        }
        catch (KeyStoreException ex)
        {
            m_output.fail("Failed to initialize TrustManagerFactory ["
                            + ex.getMessage()
                            + "].\nCheck that your JRE supports the X509 "
                            + "algorithm, or specify another via the \n"
                            + "ssl.TrustManagerFactory.algorithm system "
                            + "property.");
        }
        catch (KeyManagementException ex)
        {
            // context is non-null here, because this exception can only come from context.init,
            // which runs after getInstance succeeded.
            m_output.fail("Failed to initialize SSL context ["
                            + context.getProtocol()
                            + "]. reason: " + ex.getMessage());
        }
    }

    /**
     * The assertions in this class pass this object as their message, so a failed assertion prints
     * this connection state.
     */
    @Override
    public String toString()
    {
        return "Connection [m_context=" + m_context + ", m_nodeService=" + m_nodeService
                        + ", m_socketFactory=" + m_socketFactory
                        + ", m_socket=" + m_socket + ", m_clientAlias=" + m_clientAlias
                        + ", m_out=" + m_out + ", m_in=" + m_in + ", m_buf=" + m_buf
                        + ", m_output=" + m_output + "]";
    }
}
