/*
 * Concrete CommandFactory whose createCommand is native, so it can be built directly.
 */
package com.lanbeto.platform.switchadmin.ha;

import com.lanbeto.platform.switchadmin.Command;
import com.lanbeto.platform.switchadmin.CommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

public class HACommandFactory extends CommandFactory
{
    /**
     * The name is stored in the inherited field that forms the unique ByName key.
     */
    public HACommandFactory(String name)
    {
        super(name);
    }

    @Override
    protected native Command createCommand(String targetName, String commandName) throws OperationFailed;

    private static final String _RuntimeType = "switchadmin::ha::HACommandFactory";
}
