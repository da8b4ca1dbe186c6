package com.lanbeto.platform.management;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.switchadmin.PluginCompletionStatus;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/// Transaction to perform the plugin command invocation ...
class PluginCommand extends Transaction {
    /**
     * resultData, commandId and completionStatus are outputs that the caller reads after
     * execute().
     */
    byte[] resultData;

    //
    //  Our list of resources
    String[] resourceList;

    //
    //  The name of the command we're executing, the command parameters, and
    //  resources
    private String m_command;
    private String m_target;
    private String[] m_parameters;
    private String[] m_globalParameters;

    //
    //  The command id, if execution is still pending
    String commandId;

    //
    //  The completion status we got back, and any result data
    PluginCompletionStatus completionStatus;

    //
    //  Our class-level logger
    private Logger m_logger;

    //
    //  Constructor
    PluginCommand(String command, String target, String[] globalParameters, String[] parameters) {
        m_command = command;
        m_target = target;
        m_globalParameters = globalParameters;
        m_parameters = parameters;
        m_logger = Logger.getLogger("");
    }

    //
    //  Get down to business!
    protected void run() {
        //
        //  Authenticate the subject of the current access control context
        AccessControlContext acc = AccessController.getContext();
        // Requires the calling Subject to carry a principal and a String public credential. An
        // authentication failure throws SecurityException out of run() before any plugin request
        // is made.
        KSSLAuthenticator authenticator = new KSSLAuthenticator(Subject.getSubject(acc));
        authenticator.authenticate();
        try {
            //
            //  TODO: Handle variable length resources!

            //
            //  Allocate parameters the C++ plugin command APIs want ...
            String[] resources = resourceList;
            // A null resource list is replaced by an empty array for the plugin request.
            if (null == resources) resources = new String[0];
            OutParameter<String[]> resourcesNeeded = new OutParameter<String[]>();
            OutParameter<byte[]> results = new OutParameter<byte[]>();
            OutParameter<String> id = new OutParameter<String>();
            OutParameter<Integer> exitStatus = new OutParameter<Integer>();

            //
            //  Execute the request through the plugin service ...
            m_logger.fine("executing command ["+m_command+"] target ["+m_target+"] ...");
            com.lanbeto.platform.switchadmin.PluginService ps = new com.lanbeto.platform.switchadmin.PluginService();
            completionStatus = ps.executeRequest(m_target, m_command, m_globalParameters,
                                                 m_parameters, resources, resourcesNeeded,
                                                 id, exitStatus, results);
            Integer status = exitStatus.getValue();
            String msg;

            //
            //  Branch off of what was returned for us ...
            switch(completionStatus) {
                case PluginRunning:
                    // Running keeps the id for later polling, along with any partial results.
                    commandId = id.getValue();
                    resultData = results.getValue();
                    break;
                case PluginCompleted:
                    m_logger.fine("Command ["+m_command+"] target ["+m_target+"] succeeded");
                    resultData = results.getValue();
                    break;
                case PluginError:
                    m_logger.warning("Command ["+m_command+"] target ["+
                                     m_target+"] failed: "+new String(results.getValue(),
                                                    ResultUtils.ResultsCharset));
                    resultData = results.getValue();
                    break;
                case PluginNeedResourceData:
                    //
                    //  Admin client does not support data requests.
                    msg = "Unsupported request for resource data from Command ["+
                                 m_command+"] target ["+m_target+"]";
                    m_logger.warning(msg);
                    // Encoded with the results charset.
                    resultData = msg.getBytes(ResultUtils.ResultsCharset);
                    break;
                // Any other status leaves resultData null.
                default:
                    break;
            }
        } finally {
            //
            //  Log a line (or two!) indicating that we're cleaning up
            m_logger.fine("PluginCommand cleaning up ...");
            // Reached also when the request throws. The session is ended and its objects deleted
            // in this same transaction.
            authenticator.endSession();
        }

        //
        //  Finally done.
        m_logger.fine("PluginCommand all done");
    }
}
