package com.lanbeto.platform.component;

import com.lanbeto.platform.KeyConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Properties;

//------------------------------------------------------------------------------
// Component
//------------------------------------------------------------------------------
// Holder for all the information known about a component. A component
// is defined by a ".properties" file that is in the classpath of the
// application when the application is started. It consists of at least
// a component name property value; but most also have at least one
// configuration file. There can be optional parameters as well.
// The class assumes that loading and unloading are done
// in a single threaded environment.
//------------------------------------------------------------------------------

class Component {
    //-------------------------------------------------------
    // Members.
    //-------------------------------------------------------

    // Component name.
    final String name;

    // Component name with name surrounded by quotes.
    final String quotedName;

    // Component properties file name.
    final String fileName;

    // Component properties file in URL form.
    final URL propertiesFile;

    // Type of component determines load and unload order.
    ComponentType componentType;

    // Names of configuration files specified in the component properties file.
    private String[] m_configurationFiles;

    // Notifier class names specified in the component properties file.
    private String[] m_componentNotifiers;

    // Holder for active instances of Configuration while
    // loading and unloading a component.
    private ArrayList<Configuration> m_configurations;

    // Holder for active instances of Notifier while
    // loading and unloading a component.
    private ArrayList<Notifier> m_notifiers;

    // Default constructor initializes instance variables.
    private Component() {
        // Every field stays null here, so only the URL constructor yields a component that can be
        // loaded or unloaded.
        name = null;
        fileName = null;
        propertiesFile = null;
        quotedName = null;
        m_configurationFiles = null;
        m_componentNotifiers = null;
        m_notifiers = null;
        m_configurations = null;
        componentType = null;
    }

    //-------------------------------------------------------
    // Types.
    //-------------------------------------------------------

    // Component properties file property names
    private static final String componentNameProperty = "Component-Name";
    private static final String configurationFilesProperty = "Configuration-Files";
    private static final String componentNotifiersProperty = "Component-Notifiers";
    private static final String componentTypeProperty = "Component-Type";

    // Component type values
    private static final String SystemComponent = "system";
    private static final String FrameworkComponent = "framework";
    private static final String ApplicationComponent = "application";
    private static final String UserComponent = "user";

    // Supported component types. Note the order defines the loading order
    // (and reverse unloading order) based on Enum natural ordering.
    enum ComponentType {
        SYSTEM_COMPONENT,
        FRAMEWORK_COMPONENT,
        APPLICATION_COMPONENT,
        USER_COMPONENT
    };

    //-------------------------------------------------------
    // Public methods.
    //-------------------------------------------------------

    // Set up internal data and read the properties parameters
    // from the component properties file.
    Component(URL url) throws ComponentException {
        propertiesFile = url;
        // The lists must exist before readProperties and load run, because the notifier and
        // configuration loops iterate them even when the properties file names none.
        m_configurations = new ArrayList<Configuration>();
        m_notifiers = new ArrayList<Notifier>();
        // USER_COMPONENT is set first because readProperties changes the type only when
        // Component-Type is present, so a file without it loads last and unloads first.
        componentType = ComponentType.USER_COMPONENT;

        // File name is the file part of the URL.
        fileName = url.getFile();

        // Properties data is read in using the Properties class.
        Properties values = openProperties();

        // Read component name and read and check optional properties.
        name = readComponentName(values);
        // Built after the name is read; it is used only in log and error text.
        quotedName = "\"" + name + "\"";
        readProperties(values);
    }

    // Load the component.
    void load() throws ComponentException {
        Log.debug("Loading component " + quotedName + " from " + fileName);
        Log.info("Loading component " + quotedName);
        // All notifiers are created before any callback runs, so a missing or unsuitable notifier
        // class fails the load before any notifier or configuration has done work.
        createNotifiers();
        callPreConfigInitializeNotifiers();
        // Configurations activate between the two initialize rounds, so pre callbacks see no
        // configuration of this component and post callbacks see all of it.
        loadConfiguration();
        callPostConfigInitializeNotifiers();
    }

    // Cleanup a component. The cleanup code does not throw an exception.
    void unload() {
        Log.info("Unloading component " + quotedName);
        // Unload mirrors load in reverse: pre terminate, configurations, post terminate, each list
        // walked backwards. None of these steps throws, so a failed deactivation does not stop the
        // rest.
        callPreConfigTerminateNotifiers();
        unloadConfiguration();
        callPostConfigTerminateNotifiers();
        Log.info("Component " + quotedName + " unloaded");
    }

    //-------------------------------------------------------
    // Private instance methods.
    //-------------------------------------------------------

    // Open the component's properties file, using Properties.load, and return
    // the properties if successful.
    private Properties openProperties() throws ComponentException {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = propertiesFile.openStream();
            props.load(in);
            return props;
        }
        catch (IllegalArgumentException ex) {
            throw new ComponentException("Load of " + propertiesFile + " failed:", ex);
        }
        catch (IOException ex) {
            throw new ComponentException("Load of " + propertiesFile + " failed:", ex);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                }
            }
        }
    }

    private String readComponentName(Properties props) throws ComponentException {
        String name = props.getProperty(componentNameProperty);
        // Component-Name is the only required property; Manager uses its value alone to detect
        // duplicate components.
        if (name == null)
            throw new ComponentException("Load of " + propertiesFile + " failed: " + componentNameProperty + " property not found.");
        return name;
    }

    // Look for the optional component properties.
    private void readProperties(Properties props) throws ComponentException {
        String value;

        // List of files to open that contain XML configuration file definition
        // separated by "," and surrounded by optional spaces.
        value = props.getProperty(configurationFilesProperty);
        if (value != null) {
            // Commas and the spaces around them separate names, so "a.xml , b.xml" gives "a.xml"
            // and "b.xml". An empty value yields a single empty name.
            m_configurationFiles = value.split("[\\s]*,[\\s]*");
            for (String file : m_configurationFiles)
                Log.debug("Adding configuration file " + file + " to component " + quotedName);
        }

        // List of notifiers to load for this component.
        value = props.getProperty(componentNotifiersProperty);
        if (value != null) {
            m_componentNotifiers = value.split("[\\s]*,[\\s]*");
        }

        // The type of the component. This determines the load and unload
        // order. If an unknown type is specified, default to a user component.
        value = props.getProperty(componentTypeProperty);
        if (value != null) {
            // Matching ignores case, so "System" and "SYSTEM" both select SYSTEM_COMPONENT.
            value = value.toLowerCase();
            if (value.equals(SystemComponent))
                componentType = ComponentType.SYSTEM_COMPONENT;
            else if (value.equals(FrameworkComponent))
                componentType = ComponentType.FRAMEWORK_COMPONENT;
            else if (value.equals(ApplicationComponent))
                componentType = ComponentType.APPLICATION_COMPONENT;
            else
                componentType = ComponentType.USER_COMPONENT;
        }
    }

    // Create Notifier instances for a specific component.
    private void createNotifiers() throws ComponentException {
        // Without Component-Notifiers the notifier list stays empty and every callback loop does
        // nothing.
        if (m_componentNotifiers == null)
            return;

        Class<?> cls = null;
        Notifier notifier = null;

        for (String className : m_componentNotifiers) {
            Log.debug("Creating notifier " + className + " from component " + quotedName);
            try {
                cls = Class.forName(className);
            }
            catch (ClassNotFoundException ex) {
                throw new ComponentException("Notifier class " + className + " from component " + quotedName + " not found: " + ex);
            }

            // Check for assignability.
            if (!(new Notifier()).getClass().isAssignableFrom(cls))
                throw new ComponentException("Notifier class " + className + " from component " + quotedName + " is not a subclass of " + Notifier.className);

            // Use the KeyConstructor utility to create an instance of the class
            // and cast it to Notifier to save in the notifier list.
            KeyConstructor kc = new KeyConstructor();
            try {
                // Any failure aborts the whole load; notifiers created earlier stay in the list.
                notifier = (Notifier)kc.invokeConstructor(className);
            }
            catch (KeyConstructor.CannotConstruct ex) {
                throw new ComponentException("Failed creating notifier class " + className + " from component " + quotedName + ": " + ex);
            }
            catch (KeyConstructor.IncompleteAnnotations ex) {
                throw new ComponentException("Failed creating notifier class " + className + " from component " + quotedName + ": " + ex);
            }

            m_notifiers.add(notifier);
        }
    }

    // Read XML configuration file and activate.
    private void loadConfiguration() throws ComponentException {
        // Load and activate configuration files.
        if (m_configurationFiles == null)
            return;
        for (String configFile : m_configurationFiles) {
            Configuration config = new Configuration(name, configFile);
            // The configuration is added before activation, so one whose activation throws is
            // still listed, with no stored type, name or version.
            m_configurations.add(config);
            config.loadAndActivate();
        }
    }

    // Unload the configuration.
    private void unloadConfiguration() {
        // Deactivate and remove a configuration using the types and
        // names stored during activate. Deactivate configuration in reverse
        // order of activation.
        for (ListIterator reverseIter = m_configurations.listIterator(m_configurations.size()); reverseIter.hasPrevious(); ) {
            // The last configuration activated is the first deactivated.
            Configuration config = (Configuration)reverseIter.previous();
            config.deactivateAndRemove();
        }
    }

    // Call each Notifier's preConfigurationInitialize() method.
    private void callPreConfigInitializeNotifiers() throws ComponentException {
        // Callbacks run in Component-Notifiers order; the first exception skips the remaining
        // notifiers and fails the load.
        for (Notifier notifier : m_notifiers)
            notifier.preConfigurationInitialize();
    }

    // Call each Notifier's postConfigurationInitialize() method.
    private void callPostConfigInitializeNotifiers() throws ComponentException {
        for (Notifier notifier : m_notifiers)
            notifier.postConfigurationInitialize();
    }

    // Call each Notifier's preConfigurationTerminate() method.
    private void callPreConfigTerminateNotifiers() {
        // Terminate callbacks run in the reverse of initialize order.
        for (ListIterator reverseIter = m_notifiers.listIterator(m_notifiers.size()); reverseIter.hasPrevious(); ) {
            Notifier notifier = (Notifier)reverseIter.previous();
            notifier.preConfigurationTerminate();

        }
    }

    // Call each Notifier's postConfigurationTerminate() method.
    private void callPostConfigTerminateNotifiers() {
        // Also reversed, matching the pre terminate round.
        for (ListIterator reverseIter = m_notifiers.listIterator(m_notifiers.size()); reverseIter.hasPrevious(); ) {
            Notifier notifier = (Notifier)reverseIter.previous();
            notifier.postConfigurationTerminate();
        }
    }

}
