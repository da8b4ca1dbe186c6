package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.component.Notifier;
import com.lanbeto.platform.switchconfig.GroupKind;

/**
 * A component notifier that prints its callbacks; before the configuration files of its component
 * load, it registers a Recorder for the kind named after its component's target; after, it looks for
 * the node's target file (not a file: null) and names the application's folder.
 */
public class Part extends Notifier
{
    private final String m_name = getClass().getSimpleName();

    @Override
    @SuppressWarnings("deprecation")
    protected void preConfigurationInitialize()
    {
        System.out.println(m_name + " preConfigurationInitialize");
        new GroupKind(m_name).registerNotifier(new InOutParameter<com.lanbeto.platform.switchconfig.Notifier>(
            new Recorder()));
    }

    @Override
    protected void postConfigurationInitialize()
    {
        System.out.println(m_name + " postConfigurationInitialize " + getTargetArchive() + " in "
                           + getOutputDirectory().getName());
    }

    @Override
    protected void preConfigurationTerminate()
    {
        System.out.println(m_name + " preConfigurationTerminate");
    }

    @Override
    protected void postConfigurationTerminate()
    {
        System.out.println(m_name + " postConfigurationTerminate");
    }

    /** The notifier of a second component. */
    public static class Other extends Part
    {
    }
}
