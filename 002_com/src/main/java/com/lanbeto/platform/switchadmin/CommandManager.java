/*
 * Native entry points to fetch a command by target and command name, with a notifier for its
 * updates, and to terminate a command.
 */
package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.annotation.Managed;

/**
 * Provides access to initiated commands.
 */
@Managed
public class CommandManager
{
    public final native Command getCommand(String targetName, String commandName,
        CommandNotifier notifier)
        throws OperationFailed;

    public final native void terminateCommand(Command command);

    private static final String _RuntimeType = "switchadmin::CommandManager";
}
