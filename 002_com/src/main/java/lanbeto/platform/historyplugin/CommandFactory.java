/*
 * A switchadmin command factory that passes its name to the superclass and delegates command
 * creation to native code.
 */
package lanbeto.platform.historyplugin;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.OperationFailed;

public class CommandFactory extends com.lanbeto.platform.switchadmin.CommandFactory {
    public CommandFactory(String name) {
        super(name);
    }

    /**
     * Native override that turns a command name and a parameter string into a Command, or throws
     * OperationFailed.
     */
    @Override
    protected native Command createCommand(String commandName, String parameters) throws OperationFailed;

    private static final String _RuntimeType = "historyplugin::CommandFactory";
}
