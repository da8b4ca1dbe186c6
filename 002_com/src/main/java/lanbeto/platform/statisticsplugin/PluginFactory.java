/*
 * A switchadmin CommandFactory subclass that forwards its name to the superclass constructor and
 * leaves command creation to native code.
 */
package lanbeto.platform.statisticsplugin;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.CommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

public class PluginFactory extends CommandFactory {
    public PluginFactory(String name) {
        super(name);
    }

    /**
     * Native override that builds a Command from a command name and a parameter string, or throws
     * OperationFailed.
     */
    @Override
    protected native Command createCommand(String commandName, String parameters) throws OperationFailed;

    private static final String _RuntimeType = "statisticsplugin::PluginFactory";
}
