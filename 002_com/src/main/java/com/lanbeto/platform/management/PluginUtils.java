package com.lanbeto.platform.management;

import com.lanbeto.platform.switchadmin.PluginCompletionStatus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.management.RuntimeMBeanException;

/**
 * Utility class to provide utility methods on management commands.
 */
class PluginUtils {
    /**
     * Name of the delimiter global property.
     */
    private static final String DelimiterParameter = "delimiter";

    /**
     * Name of the debug global property.
     */
    private static final String DebugParameter = "debug";

    /**
     * System property holding the admin port.
     */
    private static final String AdminPortProperty = "com.lanbeto.platform.management.port";

    //
    //  The list of resources to use to execute commands
    String[] resourceList;

    private Logger m_logger = Logger.getLogger("");

    public PluginUtils() {
    }

    public String[] executePluginCommand(String command, String target,
                                    String[] globalParameters,
                                    String[] commandParameters) {
        assert(null != command && !command.equals(""));
        assert(null != target && !target.equals(""));

        //
        //  Invoke our single-threaded version of the execute
        //  operation for single-node commands.
        PluginCommand cmd = new PluginCommand(command, target, globalParameters,
                                     commandParameters);
        // May be null; PluginCommand then sends an empty array.
        cmd.resourceList = resourceList;
        // The initial request and every poll each run in their own transaction, so no transaction
        // is held while sleeping between polls.
        cmd.execute();

        //
        //  Get the completion status and command id back from the command
        PluginCompletionStatus comp = cmd.completionStatus;
        String commandId = cmd.commandId;

        ResultsArray results = new ResultsArray();
        // Output of the first request is kept; poll output is appended after it.
        results.put(cmd.resultData);

        //
        //  While the command is in the running state, loop, polling for
        //  status.  The first poll is issued immediately; after that the
        //  time between poll attempts starts at 250ms and doubles each
        //  time, up to a maximum of 2000ms.
        int sleepMilliseconds = 0;
        // Polls run at 0, 250, 500, 1000 and 2000 ms intervals, then every 2000 ms. The fifth poll
        // comes 3750 ms after the first. There is no overall timeout: polling lasts as long as the
        // status is Running.
        while (comp == PluginCompletionStatus.PluginRunning) {
            if (sleepMilliseconds != 0) {
                try {
                    // Thread.sleep clears the interrupt status when it throws, so it is restored
                    // and polling stops.
                    Thread.sleep(sleepMilliseconds);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // Doubling from 250 reaches exactly 2000, after which the interval stays fixed.
                if (sleepMilliseconds < 2000) {
                    //
                    // Sleeping time will be 250, 500, 1000, 2000, 2000 ...
                    sleepMilliseconds *= 2;
                }
            } else {
                sleepMilliseconds = 250;
            }

            //
            //  Status is still pending!  Issue the poll attempt now!!
            PollCommand poller = new PollCommand(commandId);
            poller.execute();

            //
            //  Check the status of this last poll.  CommandId should not
            //  have changed (though poll_command_status puts it out as
            //  an output parameter, it should always be the same as was
            //  passed as the input parameter).
            comp = poller.completionStatus;

            //
            //  Now dump whatever output we got to whatever the poller
            //  wants it dumped to.  If the poller failed, don't display
            //  anything from previous runs.
            if (comp == PluginCompletionStatus.PluginError) {
                // On error, earlier output is discarded, so only the error text is reported.
                results = new ResultsArray();
            }
            results.put(poller.resultData);
        }

        if (comp == PluginCompletionStatus.PluginCompleted) {
            // delimiter
            String delimiter = null;
            if (globalParameters != null) {
                // find delimiter, if it exists
                for (int i = 0; i < globalParameters.length; i++) {
                    String g = globalParameters[i];
                    // Globals are flat name/value pairs with the value right after its name, so i
                    // skips over it. For {"delimiter", ",", "debug", "true"} the delimiter is ",".
                    // The last occurrence wins.
                    if (g.equals(DelimiterParameter)) {
                        i++;
                        assert(i < globalParameters.length);
                        delimiter = globalParameters[i];
                    }
                }
            }

            ResultUtils ru = new ResultUtils(results.array(), delimiter);
            ru.execute();
            return ru.resultData;
        } else {
            // command failed or is in an unknown state
            String msg = new String(results.array(), ResultUtils.ResultsCharset);
            RuntimeMBeanException ex = new RuntimeMBeanException(
                    null, msg);
            throw ex;
        }
    }

    /**
     *
     * @param parameterString A string representation of parameters
     * in the format of "-name value -name value ..."
     * @return 2D string array. The first array contains command parameters and
     * the second one contains global parameters.
     */
    public static String[][] parseParameters(String parameterString) {
        String[] parameters = null;
        String[] globalParameters = null;
        Properties allParameters = null;

        try {
            allParameters = AdminServiceUtils.parseProperties(parameterString);
        } catch (IllegalArgumentException ex) {
            String msg = "Invalid parameters: "+parameterString;
            // TODO: technically, should throw RuntimeOperationsException
            throw new RuntimeMBeanException(ex, msg);
        }

        Properties globals = new Properties();
        Properties params = new Properties();

        //
        //  Sort out individual parameters into parameter lists and global
        //  parameter lists.
        Set<String> list = allParameters.stringPropertyNames();
        for (String name: list) {
            String value = allParameters.getProperty(name);

            // Only delimiter and debug become globals; every other name is a command parameter.
            if (name.equals(DelimiterParameter) || name.equals(DebugParameter)) {
                // global parameter
                globals.setProperty(name, value);
                continue;
            }

            params.setProperty(name, value);
        }
        parameters = AdminServiceUtils.getParameters(params);

        //
        //  Add the admin port system property, if set, so the plugin can pick it up.
        String portstr = System.getProperty(AdminPortProperty);
        // adminport is added only when the system property is set and non-empty.
        if (portstr != null && ! portstr.equals("")) {
            globals.setProperty("adminport", portstr);
        }
        //
        //  Add the machine host name
        try {
            // If the lookup fails, hostname is left out and only a warning is logged; parsing
            // still succeeds.
            String host = InetAddress.getLocalHost().getHostName();
            globals.setProperty("hostname", host);
        } catch (UnknownHostException ex) {
            Logger.getLogger("").warning("Failed to get local host name: "+ex.getMessage());
        }

        globalParameters = AdminServiceUtils.getParameters(globals);

        // Index 0 holds command parameters and index 1 holds globals, the order invoke() relies
        // on.
        String result [][] = new String[2][];
        result[0] = parameters;
        result[1] = globalParameters;

        return result;
    }
}
