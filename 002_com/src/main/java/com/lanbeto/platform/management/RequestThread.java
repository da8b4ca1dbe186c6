package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Message;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * RequestThread services resource requests for a JVM.  It continuously
 * polls the notifier for requests for resources related to the
 * application, and sends each requested resource to the coordinator.
 */
class RequestThread extends Thread {
    /**
     * Thrown when the RequestThread cannot process a request.
     */
    private static class RequestThreadFailure extends Exception {
        private static final long serialVersionUID = 1L;

        RequestThreadFailure(final String msg) {
            super(msg);
        }
    }

    /**
     * Create a request thread used for applications running on a local node.
     *
     * @param jvm  Jvm name or id.
     * @param adminClient  Admin client instance.
     */
    RequestThread(final String jvm, AdminClient adminClient) {
        assert jvm != null;
        assert !jvm.equals("");
        // A null node name marks the local case; handleRequestThreadFailure relies on it to decide
        // whether to name a node and print.
        m_proxiedNodeName = null;
        m_proxiedHostName = null;
        m_proxiedAdminPort = 0;
        m_jvm = jvm;
        m_adminClient = adminClient;
        m_options = m_adminClient.getOptions();
        // A daemon thread, so a request thread still blocked on the coordinator does not keep the
        // JVM alive.
        setDaemon(true);
    }

    /**
     * Create a request thread used for applications running on a proxied node.
     *
     * @param jvm  Jvm name or id.
     * @param proxiedNodeName  Name of the proxied node.
     * @param proxiedHostName  Host of the proxied node.
     * @param proxiedAdminPort  Admin port of the proxied node.
     * @param adminClient  Admin client instance.
     */
    RequestThread(
        final String jvm,
        final String proxiedNodeName,
        final String proxiedHostName,
        final int proxiedAdminPort,
        AdminClient adminClient
    ) {
        assert jvm != null;
        assert !jvm.equals("");
        m_jvm = jvm;
        m_adminClient = adminClient;
        m_options = m_adminClient.getOptions();
        m_proxiedNodeName = proxiedNodeName;
        m_proxiedHostName = proxiedHostName;
        m_proxiedAdminPort = proxiedAdminPort;
        setDaemon(true);
    }

    /**
     * Cause the RequestThread to stop processing requests.
     */
    void shutdown() {
        Utils.debugPrint("Request thread shutdown requested for " + m_jvm);
        // The flag is only tested at the top of each request loop, so a thread blocked in
        // readMessage stops after its current request completes.
        m_shuttingDown = true;
    }

    /**
     * Return a description of why the RequestThread stopped processing
     * requests.
     */
    String getExitReason() {
        return m_exitReason;
    }

    public void run() {
        Utils.debugPrint(m_jvm + " request thread starting");
        try {
            m_client = m_adminClient.connect();
            // In distributed mode the proxy command must precede any notifier request, so that
            // those requests reach the proxied node's admin port.
            if (m_options.getDistributed()) {
                establishProxyConnection();
            }
            initialRequest();
            // The first request waits with a timeout and retries; after it succeeds, every later
            // request waits without a timeout.
            remoteRequestService();
        } catch (RequestThreadFailure e) {
            // Any failure is kept as the exit reason instead of propagating, and the client is
            // then closed below.
            handleRequestThreadFailure(e);
        }
        Utils.debugPrint(m_jvm + " request thread exiting");
        m_client.close();
    }

    private void handleRequestThreadFailure(final RequestThreadFailure e) {
        // Example: "Request thread failed for JVM [app1], running on node [n1]: RequestThread
        // Invalid response: ...".
        String exitReason = "Request thread failed for JVM [" + m_jvm;
        if (m_proxiedNodeName != null) {
            exitReason += "], running on node [" + m_proxiedNodeName;
        }
        exitReason += "]: ";
        exitReason += e.getMessage();

        if (m_proxiedNodeName != null) {
            // Only print if this worker is running on a remote node.
            System.out.println(exitReason);
        }

        m_exitReason = exitReason;
    }

    /**
     * Service the first request from this JVM.  The first request uses
     * a timeout and is retried until the JVM's notifier is available.
     *
     * @throws RequestThreadFailure The request thread failed.
     */
    private void initialRequest() throws RequestThreadFailure {
        while (!m_shuttingDown) {
            String req = generateNotifierRequest(_NOTIFIER_TIMEOUT_VALUE);
            try {
                m_client.sendMessage(req.getBytes());
                try {
                    parseResponse(m_client.readMessage(true));
                } catch (RequestThreadFailure e) {
                    // Only the notifier-not-available timeout is retried. Any other failure ends
                    // the thread.
                    if (!e.getMessage().contains(_NOTIFIER_TIMEOUT_MESSAGE)) {
                        throw e;
                    }
                    Utils.debugPrint("Request thread timed out waiting for " +
                                     m_jvm +
                                     " to start. Trying again.");
                    continue;
                }
                serviceRequest();
                // After one serviced request, the remaining requests are handled by
                // remoteRequestService.
                break;
            } catch (FatalError e) {
                throwFailure(e.getMessage());
            }
        }
    }

    /**
     * Service all further requests from this JVM.
     *
     * @throws RequestThreadFailure The request thread failed.
     */
    private void remoteRequestService() throws RequestThreadFailure {
        while (!m_shuttingDown) {
            try {
                // An empty timeout means the read blocks until the notifier issues the next
                // request.
                String req = generateNotifierRequest(_NO_TIMEOUT_VALUE);
                m_client.sendMessage(req.getBytes());
                parseResponse(m_client.readMessage(true));
                serviceRequest();
            } catch (FatalError e) {
                // All errors are terminal.
                throwFailure(e.getMessage());
            }
        }
    }

    /**
     * Issue the proxy command to reach the proxied node's admin port.
     *
     * @throws RequestThreadFailure The request thread failed.
     */
    private void establishProxyConnection() throws RequestThreadFailure {
        String proxy = AdminClient.CoordinatorCommands.PROXY.toString();
        proxy += " " + m_proxiedHostName;
        proxy += " " + m_proxiedAdminPort;

        try {
            m_client.sendMessage(proxy.getBytes());
            for (Message msg: Utils.parseResponse(m_client.readMessage(true))) {
                if (msg.status != Message.Status.OK) {
                    throwFailure("Request thread proxy connection failed: " +
                                 msg.message);
                }
            }
        } catch (FatalError e) {
            throwFailure("Request thread failed to establish a proxy connection - " + e.getMessage());
        }
        Utils.debugPrint("Request thread established a proxy connection to " + m_proxiedHostName + ":" + m_proxiedAdminPort);
    }

    /**
     * Build a notifier request with the given timeout, reporting either
     * the pending error or the resources sent for the previous request.
     */
    private String generateNotifierRequest(final String timeout) {
        // With jvm "app1", timeout "[30]" and files a and b sent, the request is
        // "app1[30]:resourceservice|^v^||^v^|a|^v^|b|^v^|". With a pending error it is
        // "app1:resourceservice|^v^|not found|^v^|".
        String req = m_jvm + timeout + _NOTIFIER_COMMAND + _FIELD_SEPARATOR;

        // A pending error is reported once, then cleared, and it replaces the list of sent
        // resources.
        if (!m_error.equals("")) {
            req += m_error;
            m_error = "";
        } else {
            for (String sentResource: m_resourcesSent) {
                req += _FIELD_SEPARATOR + sentResource;
            }
        }
        return req + _FIELD_SEPARATOR;
    }

    /**
     * Parse the Notifier's response.
     */
    private void parseResponse(final byte[] response) throws RequestThreadFailure {
        String resp = new String(response);
        // Only the start tag is checked at run time; the end tag and minimum length are checked by
        // assertions alone.
        if (!resp.startsWith(_READY_START_TAG)) {
            throwFailure("Invalid response: " + resp);
        }
        assert resp.startsWith(_READY_START_TAG) : resp;
        assert resp.endsWith(_READY_END_TAG) : resp;
        assert resp.length() > _READY_END_TAG.length() : resp;
        resp =
            resp.substring(_READY_START_TAG.length(),
                           resp.length() - _READY_END_TAG.length());
        // A limit of -1 keeps the trailing empty field. For example,
        // "getResource|^v^|a/B.class|^v^|" splits into ["getResource", "a/B.class", ""], which is
        // exactly the accepted shape.
        String [] fields = resp.split(_FIELD_SEPARATOR_REGEX, -1);
        if (fields.length != 3 || !fields[2].equals("")) {
            throwFailure("unexpected parseResponse: " + resp);
        }
        m_requestType = fields[0];
        m_resourceName = fields[1];
    }

    /**
     * Handle requests for resources and requests for all resources that
     * match a wildcard name.
     *
     * @throws RequestThreadFailure The request thread failed.
     */
    private void serviceRequest() throws RequestThreadFailure {
        Utils.debugPrint("Request thread: " + m_requestType + " " + m_resourceName);
        // Cleared per request, so the next notifier request lists only the files sent for this
        // one.
        m_resourcesSent.clear();
        if (m_requestType.equals(_GET_RESOURCE_REQUEST)) {
            getResourceRequest();
        } else {
            // With assertions off, any type other than getResource is handled as getResources.
            assert m_requestType.equals(_GET_RESOURCES_REQUEST) : m_requestType;
            getResourcesRequest();
        }
    }

    private void getResourceRequest()
        throws RequestThreadFailure {
        Utils.DataResource dataResource =
            Utils.loadResource(m_options, m_resourceName);
        if (dataResource == null) {
            // Reported to the notifier in the next request rather than raised as a failure.
            m_error = "not found";
            return;
        }
        sendResource(dataResource);
    }

    private void getResourcesRequest()
        throws RequestThreadFailure {
        ArrayList<Utils.DataResource> dataResources =
            Utils.loadResources(m_options, m_resourceName);
        if (dataResources.isEmpty()) {
            m_error = "not found";
            return;
        }
        for (Utils.DataResource dataResource: dataResources) {
            sendResource(dataResource);
        }
    }

    private void sendResource(final Utils.DataResource dataResource)
        throws RequestThreadFailure {

        // Every ".." becomes "dotdot" so no parent-directory segment reaches the remote path. For
        // example, "../x.class" becomes "dotdot/x.class".
        String safeFileName = dataResource.fileName.replaceAll("\\.\\.", "dotdot");
        String fileName = "classpaths/" + m_jvm + "/" + safeFileName;

        String cmd = AdminClient.CoordinatorCommands.PUT_FILE.toString() + " " + fileName + " ";
        Utils.debugPrint("Request thread, sendResource: " + cmd);

        byte[] cmdBytes = cmd.getBytes(UTF8_CHARSET);
        // Layout is command text, then the raw file bytes, then one space. For example, 40 command
        // bytes plus 100 data bytes gives 141 bytes.
        byte[] sendBytes = new byte[cmdBytes.length + dataResource.data.length + 1];
        System.arraycopy(cmdBytes, 0, sendBytes, 0, cmdBytes.length);
        System.arraycopy(dataResource.data, 0, sendBytes, cmdBytes.length, dataResource.data.length);
        // Append a trailing space after the file data.
        sendBytes[sendBytes.length - 1] = ' '; 
        try {
            m_client.sendMessage(sendBytes);
            for (Message msg: Utils.parseResponse(m_client.readMessage(true))) {
                if (msg.status != Message.Status.OK) {
                    // A "file exists" reply, matched case-insensitively, counts as success and the
                    // file is still recorded as sent.
                    if (!msg.message.toLowerCase().contains("file exists")) {
                        throwFailure("sendResource(" + dataResource.fileName + ") failed: " + msg.message);
                    } else {
                        Utils.debugPrint(dataResource.fileName + " alread exists on server");
                    }
                }
            }
            // The prefixed remote name is what the next notifier request reports back.
            m_resourcesSent.add(fileName);

        } catch (FatalError e) {
            throwFailure("Could not send " + m_resourceName + " - " + e.getMessage());
        }
    }

    /**
     * Throws RequestThreadFailure with the given reason.
     *
     * @param reason Reason the thread exited.
     *
     * @throws RequestThreadFailure The request thread failed.
     */
    private void throwFailure(final String reason)
        throws RequestThreadFailure {
        // Every failure message, and so every exit reason, carries the "RequestThread " prefix.
        String fullReason = "RequestThread " + reason;
        Utils.debugPrint("Throwing RequestThreadFailure: " + fullReason);
        throw new RequestThreadFailure(fullReason);
    }

    private final AdminClient m_adminClient;
    private final String m_jvm;
    private final Options m_options;
    private Client m_client;
    private volatile boolean m_shuttingDown = false;
    private String m_requestType;
    private String m_resourceName;
    private String m_error = "";
    private String m_exitReason;
    private final ArrayList<String> m_resourcesSent = new ArrayList<String>();
    private final String m_proxiedNodeName; // null if on local node
    private final String m_proxiedHostName; // null if on local node
    private final int m_proxiedAdminPort; // 0 if on local node

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static final String _READY_START_TAG = "<ready>\r\n";
    private static final String _READY_END_TAG = "</ready>\r\n";

    // Field separator embedded in the notifier request.
    private static final String _FIELD_SEPARATOR = "|^v^|";
    /**
     * Quoted because '|' and '^' are regex metacharacters and String.split takes a regex.
     */
    private static final String _FIELD_SEPARATOR_REGEX = Pattern.quote(_FIELD_SEPARATOR);

    // Notifier request types.
    private static final String _GET_RESOURCE_REQUEST = "getResource";
    private static final String _GET_RESOURCES_REQUEST = "getResources";

    private static final String _NOTIFIER_COMMAND = ":resourceservice";

    // Notifier timeout constants.
    private static final String _NOTIFIER_TIMEOUT_MESSAGE = "notifier not available: not found";
    /**
     * Embedded directly after the JVM name in the notifier request.
     */
    private static final String _NOTIFIER_TIMEOUT_VALUE = "[30]";
    private static final String _NO_TIMEOUT_VALUE = "";
}
