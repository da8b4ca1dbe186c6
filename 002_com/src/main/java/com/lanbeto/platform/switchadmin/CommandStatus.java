/*
 * Execution states reported for an administrative command.
 */
package com.lanbeto.platform.switchadmin;

public enum CommandStatus
{
    CommandCompleted,
    CommandFailed,
    CommandInProgress;

    /**
     * Ordinal 1 maps to CommandFailed, so reordering constants changes the mapping.
     */
    private static CommandStatus from_ordinal(int ordinal)
    {
        return CommandStatus.class.getEnumConstants()[ordinal];
    }
}
