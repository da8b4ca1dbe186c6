/*
 * Reads two classpath property resources once, at construction, and then answers single-key
 * lookups from them. The usage resource (deploy.usage.properties, or the name given to the second
 * constructor) fills m_usage, which backs the usage and product class name getters.
 * deploy.version.properties always fills m_version, which backs getVersion. A resource that cannot
 * be found or read is reported through Output.fail.
 */
package com.lanbeto.platform.management;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Caches the usage properties files.
 */
class DeployProperties {
    DeployProperties(Output output) {
        m_output = output;
        loadProperties(_USAGE_PROPERTY_FILE);
    }

    /**
     * Only the usage resource is replaced; the version resource is still read.
     */
    DeployProperties(Output output, String propertiesFile) {
        m_output = output;
        loadProperties(propertiesFile);
    }

    String getVersion() {
        // The assert runs only when assertions are enabled; without them, an absent deploy.version
        // key comes back as null.
        String version = m_version.getProperty(_VERSION_PROPERTY);
        assert version != null : _VERSION_PROPERTY;
        return version;
    }

    String getTargetUsage() {
        // Properties.getProperty returns null for an absent key, so each of these getters can
        // return null.
        return m_usage.getProperty(_TARGET_USAGE_PROPERTY);
    }

    String getApplicationParametersUsage() {
        return m_usage.getProperty(_APP_PARAMETER_USAGE_PROPERTY);
    }

    String getDeployProductClassName() {
        return m_usage.getProperty(_DEPLOY_PRODUCT_PROPERTY);
    }

    private void loadProperties(String fileName) {
        // The name is resolved by the class loader from the classpath root, with no leading slash.
        // Try-with-resources closes the stream, and an IOException from closing lands in the outer
        // catch.
        try (InputStream usage = getClass().getClassLoader().getResourceAsStream(fileName)) {
            if (usage == null) {
                m_output.fail("Failed to load " + fileName + "."); //$NON-NLS-1$ //$NON-NLS-2$
            }

            try {
                m_usage.load(usage);
            } catch (IOException ex) {
                m_output.fail("Failed to read " + fileName, ex); //$NON-NLS-1$
            }
        } catch (IOException e) {
            // Failure to close the stream is ignored
        }

        try (InputStream version = getClass().getClassLoader().getResourceAsStream(_VERSION_PROPERTY_FILE)) {
            if (version == null) {
                m_output.fail("Failed to load " + _VERSION_PROPERTY_FILE + "."); //$NON-NLS-1$ //$NON-NLS-2$
            }

            try {
                m_version.load(version);
            } catch (IOException ex) {
                m_output.fail("Failed to read " + _VERSION_PROPERTY_FILE, ex); //$NON-NLS-1$
            }
        } catch(IOException ex) {
            // Failure to close the stream is ignored
        }
    }

    private final Properties m_usage = new Properties();
    private final Properties m_version = new Properties();
    private final Output m_output;

    private static final String _VERSION_PROPERTY = "deploy.version"; //$NON-NLS-1$
    private static final String _TARGET_USAGE_PROPERTY = "deploy.usage.target"; //$NON-NLS-1$
    private static final String _APP_PARAMETER_USAGE_PROPERTY = "deploy.usage.application.parameters"; //$NON-NLS-1$
    private static final String _DEPLOY_PRODUCT_PROPERTY = "deploy.product.class.name"; //$NON-NLS-1$
    private static final String _USAGE_PROPERTY_FILE = "deploy.usage.properties"; //$NON-NLS-1$
    private static final String _VERSION_PROPERTY_FILE = "deploy.version.properties"; //$NON-NLS-1$
}
