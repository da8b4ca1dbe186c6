/*
 * Polls a plugin command, identified by the id given at construction, for its current output.
 * run() first authenticates with the Subject of the caller's access-control context. It then calls
 * PluginService.executePoll and copies the returned bytes into resultData, depending on the
 * completion status. Both resultData and completionStatus are left in package-visible fields for
 * the caller to read once run() returns. The authenticator session is ended in a finally block, so
 * it closes even when the poll throws.
 */
package com.lanbeto.platform.management;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.switchadmin.PluginCompletionStatus;
import com.lanbeto.platform.switchadmin.PluginService;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * Polls a running plugin command for its results.
 */
class PollCommand extends Transaction {

    PollCommand(String id) {
        m_commandId = id;
        m_logger = Logger.getLogger("");
    }

    protected void run() {
        AccessControlContext acc = AccessController.getContext();
        KSSLAuthenticator authenticator = new KSSLAuthenticator(Subject.getSubject(acc));
        authenticator.authenticate();
        try {
            PluginService ps = new PluginService();
            OutParameter<byte[]> results = new OutParameter<byte[]>();
            OutParameter<Integer> exitStatus = new OutParameter<Integer>();

            m_logger.fine("executing poll command ...");
            // executePoll returns the completion status and fills exitStatus and results as
            // out-parameters, so their values are only meaningful after this call.
            completionStatus = ps.executePoll(m_commandId, exitStatus, results);
            Integer status = exitStatus.getValue();
            byte[] msg;

            switch(completionStatus) {
                // A request for resource data is not serviced here: only a warning is logged and
                // resultData keeps whatever value it already had.
                case PluginNeedResourceData:
                    m_logger.warning("Poll for commandId [" + m_commandId +
                        "] requested resource data!");
                    break;
                case PluginCompleted:
                    resultData = results.getValue();
                    break;
                case PluginRunning:
                    resultData = results.getValue();
                    break;
                // The error bytes are decoded with ResultUtils.ResultsCharset (ISO-8859-1) only
                // for the log message, and the raw bytes are still passed on as resultData so the
                // caller receives the error text.
                case PluginError:
                    msg = results.getValue();
                    m_logger.warning("Poll for commandId [" + m_commandId +
                        "] got error [" +
                        new String(msg, ResultUtils.ResultsCharset) +
                        "]");
                    resultData = msg;
                    break;
            }
        } finally {
            m_logger.fine("PollCommand cleaning up ...");
            authenticator.endSession();
        }
        m_logger.fine("PollCommand all done");
    }

    // Used for output from a poll operation.
    byte[] resultData;
    /**
     * Status from the last executePoll call, which tells the caller how to read resultData.
     */
    PluginCompletionStatus completionStatus;
    // Plugin command identifier used for poll operations
    private String m_commandId;
    private Logger m_logger;
}
