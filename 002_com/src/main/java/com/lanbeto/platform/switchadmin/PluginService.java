/*
 * Native access to administration plugins. Every extra result is written into an OutParameter
 * holder rather than returned, so callers create the holders and read them after the call.
 */
package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;

/**
 * Access to administration plugins: targets, commands, help and requests.
 */
@Managed
public class PluginService
{
    public final native void getTargetList(OutParameter<String[]> targetList);

    /**
     * A NeedResourceData result pairs with the resourcesNeeded holder, whose names the caller can
     * answer in resourceData on another call.
     */
    public final native PluginResult executeCommand(String targetName, String commandName,
        String[] arguments, String[] resourceData, OutParameter<String[]> resourcesNeeded, OutParameter<byte[]> resultData);

    public final native Status getPluginHelp(String targetName, OutParameter<byte[]> resultData);

    public final native Status getCommandHelp(String targetName, String commandName, OutParameter<byte[]> helpData);

    /**
     * Writes out a requestId and pollDelay besides result data.
     */
    public final native PluginCompletionStatus executeRequest(String commandName,
        String target, String[] arguments, String[] resourcesRequested, String[] resourceData,
        OutParameter<String[]> resourcesNeeded, OutParameter<String> requestId,
        OutParameter<Integer> pollDelay, OutParameter<byte[]> resultData);

    /**
     * Takes a request id of the kind executeRequest writes out.
     */
    public final native PluginCompletionStatus executePoll(String requestId,
        OutParameter<Integer> pollDelay, OutParameter<byte[]> resultData);

    private static final String _RuntimeType = "switchadmin::PluginService";
}
