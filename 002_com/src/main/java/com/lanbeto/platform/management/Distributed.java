package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Message;
import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to run an application on multiple hosts.
 *
 */
class Distributed
{
    private AdminClient m_adminClient;
    private Options m_options;
    private Client m_domainClient;
    private int m_failCount;
    private StringBuilder m_failedNodes;
    private ArrayList<Node> m_nodes;
    private boolean m_removeArtifacts;
    private String m_application;
    private ArrayList<RequestThread> m_requestThreads;
    private static final int _POLL_INTERVAL = 1000;     // Time to poll application in milliseconds == 1 second

    Distributed(AdminClient adminClient,
                Client domainClient)
    {
        m_adminClient = adminClient;
        m_domainClient = domainClient;
        m_removeArtifacts = false;  // Don't remove artifacts by default
        m_options = m_adminClient.getOptions();

        m_failCount = 0;
        m_failedNodes = new StringBuilder();

        // Not needed in detach mode
        if (m_options.getDetach() == false)
            m_requestThreads = new ArrayList<RequestThread>();
    }

    /**
     * This leaves every field unset and can only be called from within this class.
     */
    private Distributed()
    {
    }

    /** Die if the parallel application failed on any nodes */
    void checkDistributedFailure()
    {
        // m_failedNodes holds " a b", and trim turns it into "a b".
        if (m_failCount>0)
            Utils.die("Distributed application failed on [" + m_failedNodes.toString().trim() + "] nodes.");
    }

    /**
     * Load, deploy, and run application on all nodes.
     */
    void runDistributedApplication()
    {
        // Deployment sets m_application, which every later distributedRequest sends.
        deployDistributedApplication();

        // This has to be called to notify the domain manager that the application
        // is about to be run.
        distributedRequest("loaddeploy");
        m_adminClient.setState(AdminClient.ApplicationState.DEPLOY_SPEC_LOADED);
        // Set only after loaddeploy has been sent, so a later cleanup request passes
        // removeartifacts=true.
        m_removeArtifacts = true; // if we got this far then we may have loaded artifacts

        Utils.infoPrint("Starting JVM [" + m_options.getTarget() + "] ...");
        distributedRequest("start");
        m_adminClient.setState(AdminClient.ApplicationState.RUNNING);

        // Make sure some node still has an engine running
        Integer engines = 0;
        boolean stopped = false;
        int detachTime = 0;
        while (m_adminClient.getState() == AdminClient.ApplicationState.RUNNING)
        {
            // Engine status is read before polling, so the output of an engine that has just
            // stopped is still displayed before the loop breaks.
            String response = distributedRequest("getenginestatus");
            engines = getEngineCount(response);

            // Display the latest output and capture the engine status exit value for
            // this node if the engine is no longer running.
            response = distributedRequest("poll");
            displayDistributedOutput(response);

            if (engines != 0)
            {
                // The stopped flag makes the queued stop request go out only once. Polling then
                // continues until no engine is left running.
                if (m_options.getExitOnFailure() && m_failCount>0 && !stopped)
                {
                    Utils.print("WARNING: Terminating application because exitonfailure=true and the application failed on nodes ["
                                + m_failedNodes.toString().trim() + "].");
                    stopApplication();
                    stopped = true;
                }
                else if (m_options.getDetach())
                {
                    // We're running in detach mode. If the application has started ok
                    // then stop now.
                    int timeout = m_options.getDetachTimeout();
                    if (detachTime < timeout) {
                        Utils.debugPrint("Checking that detach mode deployed application has started ok ...");
                        try {
                            // An interrupt only shortens this sleep; the loop keeps going.
                            Thread.sleep(_POLL_INTERVAL);
                        } catch (InterruptedException e) {
                            // Do nothing
                        }
                        // detachTime counts passes, not milliseconds. Each pass sleeps for
                        // _POLL_INTERVAL, so a timeout of 10 waits through at least 10 one-second
                        // sleeps before the detached run is reported as started.
                        detachTime += 1;    // Otherwise this is an infinite loop
                    }
                    else
                    {
                        Utils.infoPrint("JVM [" + m_options.getTarget() + "] started in detached mode.");
                        m_adminClient.setDetachedOk(true);
                        Utils.exitSuccess();
                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep(_POLL_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            else
            {
                Utils.debugPrint("Application is no longer running.");
                break;
            }
        }

        // Application has terminated. Clean up
        if (engines==0)
        {
            m_adminClient.setState(AdminClient.ApplicationState.STOPPED);
            Utils.infoPrint("Run of distributed application [" + m_options.getTarget() + "] complete.");
        }
    }

    /**
     * Deploy the application to the necessary node(s).
     */
    private void deployDistributedApplication()
    {
        // Create admin request
        Request request = new Request("distributedapplication", "execute", Protocol.MessageType.Execute);

        // Apply additional distributed options
        if (m_options.getDomainName() != null)
            m_options.addNodeOption("domainname", m_options.getDomainName());
        else if (m_options.getDomainGroup() != null)
            m_options.addNodeOption("domaingroup", m_options.getDomainGroup());
        else
        {
            // This check only runs with assertions enabled. Without them, a null domain node is
            // passed on.
            assert (m_options.getDomainNode() != null);
            m_options.addNodeOption("domainnode", m_options.getDomainNode());
        }

        // Apply distributed options. They are passed through to the node.
        Utils.verbosePrint("Distributed options [" + m_options.getNodeOptions() + "]");
        m_adminClient.setDeployParameters(request);

        // Send deploy request to the node
        Response response = m_domainClient.sendPluginRequest(request);

        // Only used for errors
        checkDistributedResults("execute",response);

        // Now get the information for this application need to continue
        getDistributedParameters(response);

        m_adminClient.setState(AdminClient.ApplicationState.DEPLOYED);
    }

    /**
     * Setup a needed variables needed to continue with a distributed application.
     * @param response
     */
    private void getDistributedParameters(Response response)
    {
        assert (m_options.getDistributed());

        String associatedErrorString;

        // At this point we should have received a response from the distributed
        // application plugin.
        m_application = response.parseResultMessage("application");

        // Some basic error and sanity checking!
        if (m_application == null)
            Utils.die("Failed to get application name from the node. Is the node running a Domain Manager?");

        Utils.verbosePrint("Distributed application name [" + m_application + "]");

        // Get the remaining information for this application
        String values;
        String nodeName = null;
        // m_nodes is created only here. findNode and displayDistributedOutput depend on it, so
        // deployment must run before any polling.
        m_nodes = new ArrayList<Node>();
        String msg = response.getResponseMessage();

        while (true)
        {
            values = Utils.parseValueString(msg, "noderesult");
            if (values==null) break;
            nodeName = Utils.parseValueString(values, "nodename");
            assert(nodeName!=null);

            // Check to see if there's an error
            associatedErrorString = Utils.parseValueString(values, "error");
            // A node that reports an error gets no Node and no RequestThread. If it later shows up
            // in poll output, findNode creates them.
            if (associatedErrorString != null)
            {
                // This node reported an error. Skip to the next one.
                msg = msg.substring(values.length());
                continue;
            }

            // Not an error so get additional needed values
            String name = Utils.parseValueString(values, "name");
            assert(name != null) : values;
            String deploySpec = Utils.parseValueString(values, "deployspec");
            assert(deploySpec != null) : values;
            String nodeVersion = Utils.parseValueString(values, "nodeversion");
            assert(nodeVersion != null) : values;
            String remoteDebuggerPort = Utils.parseValueString(values, "debugagentport");
            String nodeHost = Utils.parseValueString(values, "nodehost");
            assert(nodeHost != null) : values;
            String nodeAdminPort = Utils.parseValueString(values, "nodeadminport");
            assert(nodeAdminPort != null) : values;
            // A nonnumeric port makes parseInt throw NumberFormatException.
            int nodeAdminPortValue = Integer.parseInt(nodeAdminPort);

            Utils.verbosePrint("Distributed node name [" + nodeName +
                               "] has values:\n\tname: [" + name +
                               "]\n\thost: [" + nodeHost +
                               "]\n\tadminport: [" + nodeAdminPortValue +
                               "]\n\tdeploy spec: [" + deploySpec +
                               "]\n\tnode version: [" + nodeVersion +
                               "]\n\tdebugger port [" + remoteDebuggerPort + "]" +
                              "\n");

            if (m_options.getDisplayVersion())
                Utils.infoPrint("Node [" + nodeName + "] version: [" + nodeVersion + "]");

            // For JVM applications note if the debugger port is set
            if (remoteDebuggerPort != null)
                Utils.infoPrint("Node [" + nodeName + "] JVM remote debugger agent listening on port [" + remoteDebuggerPort + "] ...");

            // Add node to collection that we'll be talking to
            m_nodes.add(new Node(nodeName));

            // No need to start polling
            if (m_options.getDetach() == false)
            {
                RequestThread requestThread = new RequestThread(name, nodeName, nodeHost, nodeAdminPortValue, m_adminClient);
                requestThread.start();
                m_requestThreads.add(requestThread);
            }

            msg = msg.substring(values.length());
        }
    }

    /**
     * Send a request off to the specified node running this application
     * @param name
     * @return
     */
    String distributedRequest(String name)
    {
        assert (m_options.getDistributed());

        // Look for application on node
        Request request = new Request("distributedapplication", name, Protocol.MessageType.Execute);
        request.addCommandParameter("application",m_application);

        // Pass necessary flag to cleanup command
        if (name.equals("cleanup"))
        {
            String flag;
            if (m_removeArtifacts)
                flag = "true";
            else
                flag = "false";
            request.addCommandParameter("removeartifacts",flag);
        }

        // Send request to the node
        Response response = m_domainClient.sendPluginRequest(request);

        // We always get a response
        checkDistributedResults(name,response);

        return response.getResponseMessage();
    }

    /** Called when we need to terminate the application */
    void stopApplication()
    {
        // Create admin request
        Request request = new Request("distributedapplication", "stop",Protocol.MessageType.Execute);
        // The stop request is always sent with queued=true.
        String queued = "true";
        request.addCommandParameter("application", m_application);
        request.addCommandParameter("queued", queued);

        // Send stop request to the node to stop the application
        Response response = m_domainClient.sendPluginRequest(request);
        checkDistributedResults("stop",response);
    }

    /**
     * Determines the number of running engines in the application.
     *
     * @param responseMessage
     * @return
     */
    private Integer getEngineCount(String responseMessage)
    {
        assert (m_options.getDistributed());

        String stopStatus = null;
        String values;
        String nodeName;
        Integer engines = 0;
        String work = responseMessage;

        // Parse and display engine status
        while (true)
        {
            String associatedErrorString;
            values = Utils.parseValueString(work,"noderesult");
            if (values==null) break;

            // The node name should be present
            nodeName = Utils.parseValueString(values,"nodename");
            assert(nodeName != null) : values;
            associatedErrorString = Utils.parseValueString(values, "error");
            if (associatedErrorString != null)
            {
                // Don't consider errors here
                work = work.substring(values.length());
                continue;
            }

            // Status should be present
            String statusString = Utils.parseValueString(values,"status");
            assert (statusString != null) : values;
            String state = Utils.parseValueString(statusString, "state");
            assert (state != null) : values;

            // Check for stopped status
            if (m_adminClient.engineStopped(state))
            {
                Utils.verbosePrint("Node [" + nodeName + "] engine state is [" + state + "]");
                stopStatus = Utils.parseValueString(statusString, "exitvalue");
                assert (stopStatus != null) : values;

                Utils.infoPrint("JVM [" + m_options.getTarget() + "] running on node [" + nodeName + "] exited with status [" + stopStatus + "]");
                // Integer.decode also accepts hex and octal forms, so "0x10" gives 16 and "010"
                // gives 8. The exit value is overwritten for each stopped node, so the last one
                // parsed wins.
                m_adminClient.setExitValue(Integer.decode(stopStatus));

                // Application did not exit successfully
                if (m_adminClient.getExitValue() != 0)
                {
                    m_failCount++;
                    m_failedNodes.append(" ");
                    m_failedNodes.append(nodeName);
                }
            }
            // Not stopped so increment engine count
            else
                engines++;

            // Get next one
            work = work.substring(values.length());
        }

        return engines;
    }

    /**
      * Parse the reported results and display them to the screen. Associate
      * output with the noderesult section.
      * @param responseMessage
     * */
    private void displayDistributedOutput(String responseMessage)
    {
        assert (m_options.getDistributed());

        String values;
        Node node;
        String work = responseMessage;

        // Parse and display output
        while (true)
        {
            values = Utils.parseValueString(work,"noderesult");
            if (values==null) break;

            // Unknown node names are created on the fly, so with assertions on a null node cannot
            // occur here.
            node = findNode(values);
            assert (node != null);

            // Maybe the user doesn't care about this
            String output = Utils.parseValueString(values, "output");
            if ((output != null) && (output.length() > 0))
                node.displayOutput(output);

            // Get next one
            work = work.substring(values.length());
        }
    }

    /**
     * Find and return the Node instance named in the given node result values,
     * creating it if it is not known yet.
     *
     * @param associatedValues Node result values holding the node name.
     * @return
     */
    private Node findNode(String associatedValues)
    {
        // The node should be present....
        String nodeName = Utils.parseValueString(associatedValues, "nodename");
        assert(nodeName != null) : associatedValues;

        // See if already exists
        final Iterator<Node> iterator = m_nodes.iterator();
        while (iterator.hasNext())
        {
            Node next = iterator.next();
            // A linear search by name returns the first match. The Node is added before its thread
            // starts, so a second result for the same name finds it.
            if (next.getName().equals(nodeName)) {
                return next;
            }
        }

        // This may be a new node!
        Utils.infoPrint("New node [" + nodeName + "] is now running this application.");

        Node newNode;
        String name = Utils.parseValueString(associatedValues, "name");
        assert (name != null) : associatedValues;
        String nodeHost = Utils.parseValueString(associatedValues, "nodehost");
        assert (nodeHost != null) : associatedValues;
        String nodeAdminPort = Utils.parseValueString(associatedValues, "nodeadminport");
        assert(nodeAdminPort != null) : associatedValues;
        int nodeAdminPortValue = Integer.parseInt(nodeAdminPort);

        // Add node to collection that we'll be talking to
        newNode = new Node(nodeName);
        m_nodes.add(newNode);

        // No need to start polling
        if (m_options.getDetach() == false)
        {
            RequestThread requestThread = new RequestThread(name, nodeName, nodeHost, nodeAdminPortValue, m_adminClient);
            requestThread.start();
            m_requestThreads.add(requestThread);
        }

        return newNode;
    }

    /**
     * Check non-Execute commands for successful completion. NB. output values are checked later.
     * @param command
     * @param values
     */
    private boolean checkDistributedResult(String command,String values)
    {
        assert (m_options.getDistributed());

        // For error output the node name should be present
        String nodeName = Utils.parseValueString(values,"nodename");
        assert(nodeName != null) : values;

        String associatedErrorString = Utils.parseValueString(values, "error");
        if (associatedErrorString != null)
        {
            Utils.print("Error [" + nodeName + "] : " + associatedErrorString);
            return false;
        }

        // Otherwise, there's noderesultdata present
        String noderesultdata = Utils.parseValueString(values, "noderesultdata");
        assert(noderesultdata != null) : values;

        // Without messages, or with only OK or WARNING ones, the node counts as a success.
        Boolean success = true;

        // Check ths response message. Messages only correspond to results (not errors).
        if (command.equals("loaddeploy") || command.equals("start"))
        {
            ArrayList<Message> messages = Utils.parseResponse(noderesultdata.getBytes());
            if (messages != null && !messages.isEmpty())
            {
                // Check each message code and report
                for (Message message : messages)
                {
                    Utils.verbosePrint("Command [" + command + "] on node [" + nodeName + "] code [" + message.code + "] status [" + message.status + "] message [" + message.message + "]");
                    if (message.status == Message.Status.ERROR)
                    {
                        Utils.print("Error: Command [" + command + "] failed on node " + nodeName + " : " + message.message);
                        success = false;
                        break;
                    }
                    else if (message.status == Message.Status.WARNING)
                    {
                        Utils.print("WARNING: Command [" + command + "] got warning on node " + nodeName + " : " + message.message);
                    }
                    else
                        assert(message.status == Message.Status.OK);
                }
            }
        }

        return success;
    }

    /**
     * Check all results that are not Execute. Errors and some other results are reported here.
     *
     * @param response
     */
    private void checkDistributedResults(String command,Response response)
    {
        assert (m_options.getDistributed());

        response.validate();
        String responseMessage = response.getResponseMessage();

        // Check for node nodeversion of a domain manager node
        if (command.equals("execute") && (Protocol.StatusOk != response.getStatus()))
        {
            String nodeVersion = response.parseResultMessage("nodeversion");

            // Some basic error and sanity checking!
            if (nodeVersion == null)
                Utils.die("Unexpected response from Domain Manager node. Make sure that the node you are connecting to is running a Domain Manager.");

            if (m_options.getDisplayVersion())
            {
                Utils.infoPrint("Domain Manager version: [" + nodeVersion + "]");
            }

            // Skip past extra information
            int length = "<nodeversion>".length() + nodeVersion.length() + "<nodeversion/>\n".length();
            responseMessage = responseMessage.substring(length);
        }

        // Response status != 0 means an error
        if (Protocol.StatusOk != response.getStatus()) {

            // Look for index returned in noderesult section
            Integer index = responseMessage.indexOf("<noderesult>",0);
            if (index == -1)
                Utils.print("FATAL: " + responseMessage);
            else if (index > 0)
                Utils.print("FATAL: " + responseMessage.substring(0,index-1));
        }
        else if ((responseMessage == null) || (responseMessage.length() == 0))
        {
            Utils.verbosePrint("Command [" + command + "] succeeded.");
            return;
        }

        String work = responseMessage;
        Integer successCount = 0;

        // Parse and display resultData
        while (true) {
            String values;

            // Each noderesult section is counted as either a success or a failure. Failures go
            // into m_failCount and m_failedNodes, which feed checkDistributedFailure and the
            // exitonfailure check.
            values = Utils.parseValueString(work,"noderesult");
            if (values == null) break;

            // For error output the node name should be present
            String nodeName = Utils.parseValueString(values,"nodename");
            assert(nodeName != null) : values;

            if (checkDistributedResult(command,values))
            {
                successCount++;
            }
            else
            {
                m_failCount++;
                m_failedNodes.append(" ");
                m_failedNodes.append(nodeName);
            }

            // The loop advances by dropping as many leading characters as the extracted section
            // holds. It ends only when parseValueString returns null.
            work = work.substring(values.length());
        }

        // This is also reached with a nonzero status and no noderesult sections at all, which
        // counts as failure on every node.
        if (successCount == 0)
        {
            Utils.fail("Command [" + command + "] failed on all nodes!");
        }
    }
}
