package com.lanbeto.platform.disteng;

/**
 * DERemoteEnableAction values.
 */
public enum DERemoteEnableAction
{
    /**
     * Enable the partition when a remote node enables it.
     */
    EnablePartition,

    /**
     * Leave the partition disabled when a remote node enables it.
     */
    LeaveDisabled;
    /**
     * Only 0 (EnablePartition) and 1 (LeaveDisabled) are valid; other values throw.
     */
    private static DERemoteEnableAction from_ordinal(int ordinal) {
        return DERemoteEnableAction.class.getEnumConstants()[ordinal];
    }
}
