/*
 * Base for factories of Java-written commands: subclasses supply audit and the inherited
 * createCommand, and can query hasAccessControl natively for a target and command.
 */
package com.lanbeto.platform.switchadmin;

/**
 * A factory for commands implemented in Java.
 */
public abstract class JavaCommandFactory extends CommandFactory
{
    public JavaCommandFactory(String name)
    {
        super(name);
    }

    protected abstract void audit() throws OperationFailed;

    protected final native boolean hasAccessControl(String targetName, String commandName);

    private static final String _RuntimeType = "switchadmin::JavaCommandFactory";
}
