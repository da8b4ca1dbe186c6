/*
 * Enumerates the update-broadcast settings a partition can carry, and maps an ordinal back to one.
 */
package com.lanbeto.platform.disteng;

/**
 * <b>undocumented</b> 
 */
public enum DEPartitionBroadcast
{
    BroadcastEnabled,
    BroadcastDisabled,
    BroadcastDefault; // The system default is used.
    private static DEPartitionBroadcast from_ordinal(int ordinal) {
        // Indexes constants in declaration order, so 2 gives BroadcastDefault and reordering them
        // changes this mapping.
        return DEPartitionBroadcast.class.getEnumConstants()[ordinal];
    }

}
