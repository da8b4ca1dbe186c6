package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.annotation.Managed;

/**
 * An asynchronous administrative command.
 * <p/>
 * Command objects are not created explicitly.
 * They are returned when an administrative command is dispatched to the system.
 * The update method keeps the administrator informed of the status and
 * progress of the execution.
 */
@Managed
public class Command
{
    /**
     * Protected, because Command objects come back from dispatching a command rather than being
     * built by callers.
     */
    protected Command()
    {
    }

    public String targetName;
    public String commandName;
    public String[] resourcesNeeded;
    public String[] resourceData;

    /**
     * Final and native, so every subclass reports status, result bytes and dialog text through
     * this one path.
     */
    protected final native void update(CommandStatus status, byte[] resultData, String dialogInfo);

    private static final String _RuntimeType = "switchadmin::Command";
}
