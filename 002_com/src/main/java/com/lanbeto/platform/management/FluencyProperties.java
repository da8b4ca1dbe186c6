/*
 * Loads a properties resource through the class loader when constructed and exposes four
 * deployment settings by key. Each getter returns the stored value, or null when the key is absent
 * from the resource.
 */
package com.lanbeto.platform.management;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

//
// Used to get bundled properties
//
class FluencyProperties
{
    // property keys that we know about
    static String VersionProperty                   = "deploy.version";
    /**
     * Keys looked up by the getters below; the resource must use these exact names.
     */
    static String TargetUsageProperty               = "deploy.usage.target";
    static String ApplicationParametersUsageProperty      = "deploy.usage.application.parameters";
    static String DeployProductProperty             = "deploy.product.class.name";

    /**
     * Resource name given at construction; it never changes afterwards.
     */
    private final String m_propertiesFileName;
    private Properties m_properties = new Properties();

    /**
     * Private no-argument form leaves the properties empty and cannot be called from outside this
     * class.
     */
    private FluencyProperties()
    {
        m_propertiesFileName = null;
    }

    FluencyProperties(String propertiesFileName)
    {
        m_propertiesFileName = propertiesFileName;
        loadProperties(m_propertiesFileName);
    }

    String getVersion()
    {
        return m_properties.getProperty(VersionProperty);
    }

    String getTargetUsage()
    {
        return m_properties.getProperty(TargetUsageProperty);
    }

    String getApplicationParametersUsage()
    {
        return m_properties.getProperty(ApplicationParametersUsageProperty);
    }

    String getDeployProductClassName()
    {
        return m_properties.getProperty(DeployProductProperty);
    }

    private void loadProperties(String propertiesFileName)
    {
        // The name is resolved from the class loader root, not relative to this package.
        InputStream propertiesResource = this.getClass().getClassLoader().getResourceAsStream(propertiesFileName);

        if (propertiesResource == null)
        {
            // A missing resource is reported through Utils.fail with the resource name.
            Utils.fail("Failed to load " + propertiesFileName + ".");
        }

        try
        {
            m_properties.load(propertiesResource);
        }
        catch (IOException e)
        {
            // A read error is passed to Utils.fail together with the IOException.
            Utils.fail("Failed to read " + propertiesFileName, e);
        }

        try
        {
            propertiesResource.close();
        }
        catch (IOException e)
        {
            // if we can't close the properties file, not much we can do.
            // continue as usual.
        }
    }
}
