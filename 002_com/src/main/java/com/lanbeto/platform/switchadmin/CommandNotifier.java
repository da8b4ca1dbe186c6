package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.annotation.Managed;

/**
 * A notifier that receives status updates of a command.
 */
@Managed
public abstract class CommandNotifier
{
    /**
     * Subclasses get each status of a command here, with its name, its type and the command
     * itself.
     */
    protected abstract void update(CommandStatus status, String commandName, String commandType,
        InOutParameter<Command> command);

    private static final String _RuntimeType = "switchadmin::CommandNotifier";
}
