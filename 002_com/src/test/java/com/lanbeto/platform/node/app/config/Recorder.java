/*
 * Each callback prints its name and the version, and each audit callback also goes through the
 * shared audit helper. The helper can veto through either of two rules. The first rule reads
 * ConfigApp.s_veto, so ConfigApp can switch vetoes between steps. The load callback supplies one
 * Greeting that ConfigApp.show later reads.
 */
package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Notifier;
import com.lanbeto.platform.switchconfig.Version;

/**
 * A configuration notifier that prints each callback and vetoes the audit named by ConfigApp.s_veto
 * or by the version id.
 */
@SuppressWarnings("deprecation")
public class Recorder extends Notifier
{
    private static String id(Version v)
    {
        // Formats as kind::group version, for example greeting::hello 2.
        return v.groupKindId + "::" + v.groupId + " " + v.versionId;
    }

    private static void audit(String name, Version v) throws ConfigurationException
    {
        System.out.println(name + " " + id(v));
        // There are two independent vetoes. With s_veto set to "audit", every audit call is
        // refused. A version whose id is "auditRemove" is refused only when auditRemove is called
        // on it.
        if (name.equals(ConfigApp.s_veto) || name.equals(v.versionId))
        {
            // The message names the version, and the cause is an IllegalStateException.
            throw new ConfigurationException("no " + v.versionId, new IllegalStateException("vetoed"));
        }
    }

    @Override
    public void auditLoad(Version v, OutParameter<Config[]> additions) throws ConfigurationException
    {
        audit("auditLoad", v);
    }

    @Override
    public void load(Version v, OutParameter<Config[]> additions)
    {
        System.out.println("load " + id(v));
        // Replaces the additions with exactly one Greeting, whose text is "hello " followed by the
        // version id.
        additions.setValue(new Config[] {new Greeting("hello " + v.versionId)});
    }

    @Override
    public void audit(Version v) throws ConfigurationException
    {
        audit("audit", v);
    }

    @Override
    public void active(Version v)
    {
        System.out.println("active " + id(v) + " " + v.isActive());
    }

    @Override
    public void auditReplace(Version off, Version on) throws ConfigurationException
    {
        // Only the incoming version is printed and can be vetoed.
        audit("auditReplace", on);
    }

    @Override
    public void replace(Version off, Version on)
    {
        // Prints the isActive value of each version at the moment replace is called.
        System.out.println("replace " + id(off) + " " + off.isActive() + " by " + on.versionId + " " + on.isActive());
    }

    @Override
    public void auditInactive(Version v) throws ConfigurationException
    {
        audit("auditInactive", v);
    }

    @Override
    public void inactive(Version v)
    {
        System.out.println("inactive " + id(v));
    }

    @Override
    public void auditRemove(Version v) throws ConfigurationException
    {
        audit("auditRemove", v);
    }

    @Override
    public void remove(Version v)
    {
        System.out.println("remove " + id(v));
    }
}
