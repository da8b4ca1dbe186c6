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
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Manages the TCP client connection with the admin interface and sends raw commands
 *
 */
class Client {
    private final static String _CERTIFICATE_NAME = "lanbetoCA.cer";
    private final static String _DEFAULT_CLIENT_ALIAS = "mykey";
    private final static String _DEFAULT_TRUST_MANAGER_ALGORITHM = "SunX509";
    private final static String _AUTHENTICATE_SEPARATOR = "|#|";
    private final static int _DEFAULT_BUFFER_SIZE = 512;

    private SSLSocketFactory m_socketFactory;
    private SSLSocket m_socket;
    private String m_clientAlias = _DEFAULT_CLIENT_ALIAS;
    private OutputStream m_out;
    private InputStream m_in;
    private final ByteArrayOutputStream m_buf = new ByteArrayOutputStream(_DEFAULT_BUFFER_SIZE);

    Client() {}

    /**
     * Sends a byte message
     *
     * @param message
     */
    void sendMessage(byte[] message) {
        assert(m_out != null);
        assert(isConnected());

        final long length = message.length;
        assert(length > 0);

        traceSendMessage(message);

        try {
            m_out.write(Protocol.encodeLength(length));
            m_out.write(message);
            m_out.flush();
        } catch (final IOException ex) {
            reset();
            Utils.fail("Send failure to node.", ex);
        }
    }

    /**
     * Processes every read byte buffer from the socket looking for "<ready" messages signaling
     * we are ready to communicate with the node
     *
     * @param trace flag to indicate if you want to see the read message
     * @return byte array equal to the read in message
     */
    byte[] readMessage(boolean trace) {
        // Cleared so the result holds only the frames of this exchange, never leftovers from an
        // earlier call.
        m_buf.reset(); // reset the buf because we will safely append more bytess
        byte[] reply;

        // Frames are appended until one frame's own text contains "<ready". The marker is checked
        // per frame, so a marker split across two frames is not seen.
        do {
            reply = readBuffer();
            m_buf.write(reply,0,reply.length);
        } while (!new String(reply).contains("<ready"));

        traceReadMessage(trace);

        return m_buf.toByteArray();
    }

    /**
     * Connects to the Coordinator admin interface
     *
     * @param options - command line arguments
     */
    void connect(Options options) {
        final String hostName = options.getHostName();
        final int port = options.getAdminPort();
        final String userName = options.getUserName();
        final String password = options.getPassword();

        Utils.verbosePrint("Connecting to " + hostName + ":" + port + " ...");

        // Initialize state
        initialize(options);

        // Create socket
        try {
            m_socket = (SSLSocket)m_socketFactory.createSocket(hostName, port);
            m_socket.setKeepAlive(true);
            // Frames are small request and reply messages, so they are sent at once rather than
            // batched.
            m_socket.setTcpNoDelay(true); /* disable Nagle */
            m_socket.startHandshake();
            m_out = m_socket.getOutputStream();
            m_in = m_socket.getInputStream();
        } catch (IOException | IllegalArgumentException ex) {
            reset();
            Utils.fail("Connection failed to node " + hostName + ":" + port, ex);
        }

        // Authenticate
        final StringBuilder str = new StringBuilder();
        str.append(AdminClient.CoordinatorCommands.AUTHENTICATE);
        str.append(" ");
        str.append(userName);
        if (password != null) {
            str.append(_AUTHENTICATE_SEPARATOR);
            str.append(password);
        }
        sendMessage(str.toString().getBytes());
        // Blocks until the node's ready marker follows the authentication reply.
        readMessage(true);

        Utils.verbosePrint("Connected to " + hostName + ":" + port);
    }

    /**
     * @return true if the socket is open
     */
    boolean isConnected() {
        return ((m_socket != null) && (m_in != null) && (m_out != null));
    }

    /**
     * Sends a plugin request to the admin interface and returns the response
     *
     * @param request - the request to send
     * @return return from the admin interface
     */
    synchronized Response sendPluginRequest(Request request) {
        request.encode();
        sendRequest(request);

        return readPluginResponse(request);
    }

    /**
     * Processes the raw response from the admin interface. If a response is not done, we issue a poll command
     * and fill up the response until the response completion flag is set to done (1)
     *
     * @param request - plugin request
     * @return complete response
     */
    protected synchronized Response readPluginResponse(Request request) {
        final Response response = new Response(Utils.getOutput());
        boolean done;
        do {
            final Response partialResp = new Response(Utils.getOutput());
            final byte[] resp = readMessage(false);

            try {
                partialResp.decode(resp);
            } catch (final Protocol.DataError ex) {
                Utils.fail("Failed to decode response", ex);
            }

            // Append partial message
            final String msg = response.getResponseMessage().concat(partialResp.getResponseMessage());
            response.setResponseMessage(msg);

            // Check for completion
            done = partialResp.getCompletionFlag() == Protocol.CompleteFlag ||
                    partialResp.getStatus() != Protocol.StatusOk;
            if (done) {
                // Copy over the final response to the response we will return
                response.initializeFrom(partialResp);
            } else {
                // Issue poll
                traceResponse(partialResp);
                // The poll carries the command identifier of the pending response and the original
                // request's global parameters, so the node continues the same command.
                final Request poll = new Request("", partialResp.getCommandIdentifier(), Protocol.MessageType.Poll);
                poll.setGlobalParameters(request);
                poll.encode();
                sendRequest(poll);
            }
        } while (!done);

        traceResponse(response);

        return response;
    }

    /**
     * Sends the raw request to the admin interface
     *
     * @param request - the request to send
     */
    protected void sendRequest(Request request) {
        traceRequest(request);

        try {
            assert(m_out != null);

            final byte[] encodedRequest = request.getEncodedRequest();
            final long length = encodedRequest.length;
            assert(length > 0);

            m_out.write(Protocol.encodeLength(length));
            m_out.write(encodedRequest);
            m_out.flush();
        } catch (final IOException ex) {
            reset();
            Utils.fail("Send to node failed", ex);
        }
    }

    /**
     * Validates the response from the admin interface
     *
     * @param response
     */
    void verifyRequestSucceeded(Response response) {
        response.validate();

        // A non-zero status is passed to fail as its code, with the response message as the text.
        final int status = response.getStatus();
        if (status != Protocol.StatusOk) {
            Utils.fail(response.getResponseMessage(), null, status);
        }
    }

    /**
     * Close this client.
     *
     */
    void close() {
        if (m_socket == null) {
            return;
        }

        try {
            m_socket.close();
        } catch(final IOException e) {
            /* Nothing to do */
        }

        // The socket still reports its connected address after close, so this is printed before
        // reset clears m_socket.
        Utils.verbosePrint("Closed connection to node " + m_socket.getInetAddress());
        reset();
    }

    /**
     * Sends and reads the returned message
     *
     * @param message
     * @return byte array response from the node
     */
    synchronized byte[] processMessage(byte[] message) {
        sendMessage(message);

        final byte[] resp = readMessage(true);
        final List<Message> messages = Utils.parseResponse(resp);
        for (final Message message1 : messages) {
            if (message1.status == Message.Status.ERROR) {
                Utils.fail("Error: ["+message1.code+"] : "+message1.message);
            }
        }

        return resp;
    }

    /*
     * Traces the request
     */
    private void traceRequest(Request request) {
        if (!Utils.isVerboseEnabled()) {
            return;
        }
        Utils.verbosePrint(request.toString());
    }

    /*
     * Traces the response
     */
    private void traceResponse(Response response) {
        if (!Utils.isVerboseEnabled()) {
            return;
        }
        Utils.verbosePrint(response.toString());
    }


    /*
     * Traces the send message
     */
    private void traceSendMessage(byte[] message) {
        final CharsetEncoder encoder = Charset.forName("US-ASCII").newEncoder();
        if (!Utils.isVerboseEnabled()) {
            return;
        }

        String str = new String(message);
        if (!encoder.canEncode(str)) {
            str = "<BINARY>";
        } else if (str.startsWith(AdminClient.CoordinatorCommands.AUTHENTICATE.toString())) {
            final String[] comps = str.split(Pattern.quote(_AUTHENTICATE_SEPARATOR));
            assert(comps.length > 0) : str + ":" + comps.length;
            final StringBuilder msg = new StringBuilder();
            msg.append(comps[0]);
            msg.append(_AUTHENTICATE_SEPARATOR);
            msg.append("*****");
            str = msg.toString();
        }

        Utils.verbosePrint("Send(" + message.length + "):\n{\n\t" + str + "\n}");
    }

    /*
     * Traces the read message
     */
    private void traceReadMessage(boolean print) {
        if (!Utils.isVerboseEnabled() || !print) {
            return;
        }
        final String str = new String(m_buf.toByteArray()).replaceAll("\n", "\n\t");
        Utils.verbosePrint("Read(" + m_buf.size() + "):\n{\n\t" + str + "\n}");
    }

    /*
     * Resets this client
     */
    private void reset() {
        m_in = null;
        m_out = null;
        m_socket = null;
    }

    /**
     * Reads one frame: an 8-byte length header, then exactly that many payload bytes. The header
     * must arrive in a single read; fewer than 8 bytes fails the connection.
     */
    private byte[] readBuffer() {
        assert(m_in != null);
        assert(isConnected());

        // First read the length of the data
        final int headerSize = Protocol.LengthSize;
        final byte[] length = new byte[headerSize];

        int numBytes = 0;
        try {
            numBytes = m_in.read(length, 0, headerSize);
        } catch (IOException ex) {
            reset();
            Utils.fail("Failure while reading from node", ex);
        }
        if (numBytes != headerSize) {
            reset();
            Utils.fail("Read invalid length (" + numBytes + ")");
        }

        // Now read the data
        final int dataLength = (int)Protocol.decodeLength(length);
        final byte[] data = new byte[dataLength];
        int total = 0;
        // read may return fewer bytes than asked for, so this loops until the payload is full. A
        // result of -1 means the peer closed the stream mid-frame.
        while (total < dataLength) {
            assert(total < dataLength) : total + ":" + dataLength;
            try {
                numBytes = m_in.read(data, total, dataLength - total);
            } catch (IOException ex) {
                reset();
                Utils.fail("Failure while reading from node", ex);
            }
            if (numBytes < 0) {
                reset();
                Utils.fail("Connection to node terminated during read");
            }
            total += numBytes;
        }

        return data;
    }

    /**
     * Builds the TLS socket factory. A client key is loaded only when a credential file is
     * configured. The keystore is opened with the same password used for login.
     */
    private void initialize(Options options) {
        // Load client key manager
        KeyManager km = null;
        final String keyStoreFileName = options.getX509Credential();
        final String clientAlias = options.getX509CredentialAlias();
        final String pwd = options.getPassword();
        if (keyStoreFileName != null) {
            // A configured alias replaces the default "mykey" for this and later connections.
            if (clientAlias != null) {
                m_clientAlias = clientAlias;
            }
            km = new KeyManager(Utils.getOutput());
            km.initialize(keyStoreFileName, pwd, m_clientAlias);
        }

        // Build trusted store of CAs
        SSLContext ctx = null;
        try {
            String algorithm = _DEFAULT_TRUST_MANAGER_ALGORITHM;
            final String tmfAlgProp = "ssl.TrustManagerFactory.algorithm";
            // The system property ssl.TrustManagerFactory.algorithm, when set, overrides SunX509.
            final String tmfAlg = System.getProperty(tmfAlgProp);
            if (tmfAlg != null) {
                Utils.debugPrint("Using custom trust manager factory algorithm [" + tmfAlg + "]");
                algorithm = tmfAlg;
            }

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            // Trusted CAs come only from the bundled certificate file, not from the JRE's default
            // trust store.
            final KeyStore trustStore = KeyManager.loadKeyStore(Utils.getOutput(), _CERTIFICATE_NAME, true, null);
            tmf.init(trustStore);

            ctx = SSLContext.getInstance("TLS");

            // Left null when no credential file is configured, so the handshake presents no client
            // certificate of our own.
            javax.net.ssl.KeyManager[] kms = null;
            if (km != null) {
                kms = new javax.net.ssl.KeyManager[1];
                kms[0] = km;
            }
            ctx.init(kms, tmf.getTrustManagers(), null);

            m_socketFactory = ctx.getSocketFactory();
        } catch (final NoSuchAlgorithmException ex) {
            Utils.fail("Failed to initialize key manager because the algorithm [" + ex.getMessage() + "] could not be found." +
                    "\nCheck that your JRE supports this algorithm, or specify another via the " +
                    "\nssl.TrustManagerFactory.algorithm system property.");
        } catch (final KeyStoreException ex) {
            Utils.fail("Failed to initialize TrustManagerFactory [" + ex.getMessage() + "].\n" +
                    "Check that your JRE supports the X509 algorithm, or specify another via the \n" +
                    "ssl.TrustManagerFactory.algorithm system property.");
        } catch (final KeyManagementException ex) {
            Utils.fail("Failed to initialize SSL context [" + ctx.getProtocol() + "]. reason: " + ex.getMessage());
        }
    }
}
