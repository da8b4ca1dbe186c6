/*
 * The target name given to the constructor decides audit, which refuses the target named closed.
 * Command creation accepts only "echo" and returns a Run that reports completion at once.
 */
package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.CommandStatus;
import com.lanbeto.platform.switchadmin.JavaCommand;
import com.lanbeto.platform.switchadmin.JavaCommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * An admin target written in Java with one command, "echo"; the target named "closed" refuses at
 * audit.
 */
public class Echo extends JavaCommandFactory
{
    public Echo(String name)
    {
        super(name);
    }

    @Override
    protected void audit() throws OperationFailed
    {
        // The name field is the one passed to the constructor through super.
        if (name.equals("closed"))
        {
            throw new OperationFailed("target closed");
        }
    }

    @Override
    protected Command createCommand(String targetName, String commandName) throws OperationFailed
    {
        // Every command name other than "echo" fails, with the name in the message.
        if (!commandName.equals("echo"))
        {
            throw new OperationFailed("no command " + commandName);
        }
        return new Run();
    }

    /** The echo command. */
    public static class Run extends JavaCommand
    {
        @Override
        protected void execute(String[] resourceData)
        {
            // Ignores resourceData and reports CommandCompleted with an empty byte array and the
            // text "done".
            update(CommandStatus.CommandCompleted, new byte[0], "done");
        }
    }
}
