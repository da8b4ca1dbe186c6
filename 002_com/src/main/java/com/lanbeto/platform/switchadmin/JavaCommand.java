package com.lanbeto.platform.switchadmin;

/**
 * <p/>
 * A command implemented in Java.  Derived classes provide an "execute" method that
 * implements the command.
 * <p/>
 * The base class provides methods to set the abort flag, check access and
 * get the current principal.
 */
public abstract class JavaCommand extends Command
{
    /**
     * Protected constructor
     */
    protected JavaCommand()
    {
    }

    /**
     * Implements the command type in derived classes.
     */
    protected abstract void execute(String[] resourceData);

    /**
     * Sets the abort flag.
     */
    protected final native void setAbortFlag();

    /**
     * Native access check for the given access string. What to do on false is left to execute.
     */
    protected final native boolean checkAccess(String accessString);

    /**
     * Returns the name of the current principal, as the class description states. Both of these
     * methods are final and native.
     */
    protected final native String getCurrentPrincipalName();

    private static final String _RuntimeType = "switchadmin::JavaCommand";
}
