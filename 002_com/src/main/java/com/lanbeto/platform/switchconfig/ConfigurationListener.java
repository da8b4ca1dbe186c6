package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Managed;

import java.util.List;

/**
 * This class provides a sub-class able interface for observing the state
 * of a Config. Applications interested in tracking Configs derive from this
 * class and implement one or more of its methods, and then create
 * an instance of this class by passing them the name of the particular
 * Config type (kind) they want to be notified about.
 */
@Managed
public class ConfigurationListener implements DeleteTrigger
{
    private Notifier m_delegate;

    public ConfigurationListener(String configurationType)
    {
        // Looks up the GroupKind by name through its unique ByGroupKind key.
        KeyQuery<GroupKind> kq = new KeyManager<GroupKind>().createKeyQuery(GroupKind.class, "ByGroupKind");
        KeyFieldValueList kfvl = new KeyFieldValueList();
        kfvl.add("groupKind", configurationType);

        kq.defineQuery(kfvl);
        // Creates the GroupKind when none matches, so a listener can be set up before any
        // configuration of that kind exists.
        GroupKind type = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        // The delegate keeps a reference back to this listener and forwards every Notifier
        // callback to it.
        m_delegate = new ListenerDelegate(this);
        InOutParameter<Notifier> notifier = new InOutParameter<Notifier>();
        notifier.setValue(m_delegate);
        type.registerNotifier(notifier);
    }

    /**
     * Only the delegate is deleted here. No unregisterNotifier call is made.
     */
    public void uponDelete()
    {
        // need to clean up the delegate if the listener has been deleted
        if (m_delegate != null)
        {
            ManagedObject.delete(m_delegate);
        }
    }

    /**
     * The default adds nothing. Subclasses append Configs to additions, and ListenerDelegate.load
     * returns them as an array.
     */
    public void loaded(Version version, List<Config> additions)
        throws ConfigurationException
    {
    }

    public void activated(Version version)
    {
    }

    public void deactivated(Version version)
    {
    }

    /**
     * The default calls deactivated before activated, so a subclass that overrides only those two
     * still sees a replace.
     */
    public void replaced(Version deactivated, Version activated)
    {
        deactivated(deactivated);
        activated(activated);
    }

    public void removed(Version version)
    {
    }

    /**
     * Every audit hook accepts by default. A thrown ConfigurationException is an OperationFailed
     * and passes straight out of the delegate.
     */
    public void auditLoad(Version version)
        throws ConfigurationException
    {
    }

    public void auditActivate(Version version)
        throws ConfigurationException
    {
    }

    public void auditDeactivate(Version version) throws ConfigurationException
    {
    }

    public void auditReplace(Version deactivating, Version activating)
        throws ConfigurationException
    {
    }

    public void auditRemove(Version version) throws ConfigurationException
    {
    }
}
