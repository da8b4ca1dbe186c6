package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.util.Date;

/**
 * A Version object bundles Config objects together with their associated metadata:
 * the identity of the configuration, its activation state, and
 * information about how it was loaded and activated.
 */
@KeyList(keys = {
    @Key(
        name = "ByVersionGroupKindId",
        ordered = false,
        unique = true,
        fields = {"versionId", "groupId", "groupKindId"}),
    @Key(
        name = "ByGroupState",
        ordered = false,
        unique = false,
        fields = {"groupKindId", "groupId", "state"})
    }
)
@Managed
public class Version
{
    /**
     * User supplied ID of Version instance.
     */
    public final String versionId = null;
    /**
     * The ID of the Group that this Version is associated with.
     */
    public final String groupId = null;
    /**
     * The ID of the GroupKind that the Version is associated with.
     */
    public final String groupKindId = null;
    /**
     * Indicates the date the Version was loaded.
     */
    public final Date loadDateTime = null;
    /**
     * Indicates the date that the version first transitioned to the active state.
     */
    public final Date initialActiveDateTime = null;
    /**
     * Indicates the command that was used to load the current version.
     */
    public final String loadCommand = null;
    /**
     * Indicates the date and time of the last state change (inactive, active) of the version.
     */
    public final Date stateChangeDateTime = null;
    /**
     * Indicates the principal that caused the version to load or activate.
     */
    public final String principal = null;
    /**
     * State of the Version.
     */
    public final Version.State state = null;

    // Protected, and Java construction leaves every field null. ByVersionGroupKindId makes
    // versionId unique only within one group and kind. ByGroupState is not unique, so several
    // Versions of one group may share a state.
    protected Version()
    {
    }

    /**
     * Returns an array of all of the Configs associated with the Version.
     */
    public final native Config[] getConfigs();

    // Returns the Group this Version belongs to.
    public final native Group getName();

    /**
     * Indicates if the version is active.
     */
    public final native boolean isActive();

    /**
     * Enumerated values that are reflected by the state attribute.
     */
    public enum State
    {
        Active,
        Inactive;

        /**
         * Indexes by declaration order, so Active is 0 and Inactive is 1. Keep this order.
         */
        private static State from_ordinal(int ordinal)
        {
            return Version.State.class.getEnumConstants()[ordinal];
        }
    }

    private static final String _RuntimeType = "switchconfig::Version";
}
