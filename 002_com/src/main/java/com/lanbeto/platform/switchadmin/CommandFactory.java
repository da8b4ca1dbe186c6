package com.lanbeto.platform.switchadmin;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * Creates and deletes commands, looked up by name.
 */
@KeyList(
    keys = @Key(
        name = "ByName",
        ordered = false,
        unique = true,
        fields = {"name"}
    )
)
@Managed
public abstract class CommandFactory
{
    //
    // Data members
    //
    final protected String name;
    //
    // Constructor
    //
    public CommandFactory(String name)
    {
        // The name is the only field in the unique, unordered ByName key, so no two factories may
        // share a name. It is final and set only here.
        this.name = name;
    }
    //
    // Abstract methods
    //
    protected abstract Command createCommand(String targetName, String commandName)
        throws OperationFailed;

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Native method to delete a Command.
     * @param command the Command
     */
    protected native void deleteCommand(InOutParameter<Command> command);

    private native void deleteCommand_super(InOutParameter<Command> command);

    private static final String _RuntimeType = "switchadmin::CommandFactory";
}
