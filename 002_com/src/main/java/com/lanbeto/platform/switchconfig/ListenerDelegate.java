/*
 * Adapts platform Notifier callbacks to ConfigurationListener methods, forwarding each event to
 * the listener given at construction. ConfigurationListener creates one with itself and registers
 * it with its GroupKind, so notifications reach the listener's overrides. Exceptions from the
 * listener's audit methods propagate, since ConfigurationException extends OperationFailed.
 */
package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.switchadmin.OperationFailed;

import java.util.ArrayList;
import java.util.List;

/**
 * This class maps the abstract managed object notifier interface to the
 * subclassable listener interface.
 */
class ListenerDelegate extends Notifier
{
    private ConfigurationListener m_listener;

    ListenerDelegate(ConfigurationListener listener)
    {
        m_listener = listener;
    }

    @Override
    public void load(Version version, OutParameter<Config[]> outParameter)
        throws OperationFailed
    {
        // The listener may add Configs here; an untouched list still writes an empty array, not
        // null.
        List<Config> additions = new ArrayList<Config>();
        m_listener.loaded(version, additions);
        outParameter.setValue(additions.toArray(new Config[0]));
    }

    @Override
    public void auditLoad(Version version, OutParameter<Config[]> outParameter)
        throws OperationFailed
    {
        m_listener.auditLoad(version);
        // The listener's auditLoad cannot add Configs, so an empty array is written every time.
        outParameter.setValue(new Config[0]);
    }

    @Override
    public void audit(Version version)
        throws OperationFailed
    {
        // The general audit hook is mapped to activation auditing.
        m_listener.auditActivate(version);
    }

    @Override
    public void active(Version version)
    {
        m_listener.activated(version);
    }

    @Override
    public void auditReplace(Version deactivating, Version activating)
        throws OperationFailed
    {
        m_listener.auditReplace(deactivating, activating);
    }

    @Override
    public void replace(Version deactivating, Version activating)
    {
        // By default the listener's replaced calls deactivated, then activated.
        m_listener.replaced(deactivating, activating);
    }

    @Override
    public void auditInactive(Version version)
        throws OperationFailed
    {
        m_listener.auditDeactivate(version);
    }

    @Override
    public void inactive(Version version)
    {
        m_listener.deactivated(version);
    }

    @Override
    public void auditRemove(Version version)
        throws OperationFailed
    {
        m_listener.auditRemove(version);
    }

    @Override
    public void remove(Version version)
    {
        m_listener.removed(version);
    }
}
