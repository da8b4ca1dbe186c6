package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.switchadmin.OperationFailed;

/**
 * This class allows an application to interject policy decisions
 * onto all state transition event points for a configuration.
 */
@Deprecated
@Managed
public class Notifier
{

    /**
     * Loads a fully populated configuration.
     *
     * @param target    the load target
     * @param additions items loaded
     * @throws OperationFailed if the configuration cannot be loaded
     */
    public native void load(Version target, OutParameter<Config[]> additions)
        throws OperationFailed;

    /**
     * Each public callback has a private native _super twin with the same parameters and checked
     * exceptions.
     */
    private native void load_super(Version target, OutParameter<Config[]> additions)
        throws OperationFailed;

    /**
     * Sets the given version as active.
     *
     * @param version the version to activate
     */
    public native void active(Version version);

    private native void active_super(Version version);

    /**
     * Sets the given version as inactive.
     *
     * @param version the version to make inactive
     */
    public native void inactive(Version version);

    private native void inactive_super(Version version);

    /**
     * Replaces the deactivating version with the activating version.
     *
     * @param deactivating the version to deactivate
     * @param activating   the version to activate
     */
    public native void replace(Version deactivating, Version activating);

    private native void replace_super(Version deactivating, Version activating);

    /**
     * Removes the given version.
     */
    public native void remove(Version version);

    private native void remove_super(Version version);

    /**
     * The audit methods declare OperationFailed. The transitions active, inactive, replace and
     * remove declare no checked exception.
     */
    public native void auditLoad(Version target, OutParameter<Config[]> additions)
        throws OperationFailed;

    private native void auditLoad_super(Version target, OutParameter<Config[]> additions)
        throws OperationFailed;

    /**
     * Audit before activation. ListenerDelegate forwards it to
     * ConfigurationListener.auditActivate.
     */
    public native void audit(Version target)
        throws OperationFailed;

    private native void audit_super(Version target)
        throws OperationFailed;

    /**
     * Audit for a replace, taking the same deactivating-then-activating argument order as replace.
     */
    public native void auditReplace(Version deactivating, Version activating)
        throws OperationFailed;

    private native void auditReplace_super(Version deactivating, Version activating)
        throws OperationFailed;

    /**
     * Audit before a version goes inactive. ListenerDelegate maps it to auditDeactivate.
     */
    public native void auditInactive(Version deactivating)
        throws OperationFailed;

    private native void auditInactive_super(Version deactivating)
        throws OperationFailed;

    /**
     * Audit before removal. ListenerDelegate maps it to auditRemove.
     */
    public native void auditRemove(Version target)
        throws OperationFailed;

    private native void auditRemove_super(Version target)
        throws OperationFailed;

    private static final String _RuntimeType = "switchconfig::Notifier";
}
