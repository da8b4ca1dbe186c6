package com.lanbeto.platform.component;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.componentservice.ConfigLoader;
import com.lanbeto.platform.componentservice.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

//------------------------------------------------------------------------------
// Configuration
//------------------------------------------------------------------------------
// Holder for all the information known about an XML configuration file in
// terms of what was seen during activation.
//------------------------------------------------------------------------------

class Configuration {

    //-------------------------------------------------------
    // Private members.
    //-------------------------------------------------------

    // Name of the component that is loading the configuration, for logging.
    private String m_componentName;

    // Name of the configuration file when read.
    private String m_sourceFileName;

    // Text data read from file.
    private String m_fileData;

    // Type of configuration from the XML file when loaded.
    // This is obtained from activation so that the activate
    // and deactivate steps can be independent.
    private String m_configType;

    // Name of configuration from the XML file.
    // This is obtained from activation so that the activate
    // and deactivate steps can be independent.
    private String m_configName;

    // Version of configuration when loaded.
    // This is obtained from activation so that the activate
    // and deactivate steps can be independent.
    private String m_configVersion;

    // Default constructor initializes instance variables.
    private Configuration() {}

    //-------------------------------------------------------
    // Public methods.
    //-------------------------------------------------------

    // Set up internal data.
    Configuration(String componentName, String configFileName) {
        m_componentName = componentName;
        m_sourceFileName = configFileName;
        // The file text is held only between reading and the ConfigLoader call, after which it is
        // set to null.
        m_fileData = "";
    }

    // Find the config file and call the ConfigLoader function.
    void loadAndActivate() throws ComponentException {
        // Open the file from the class loader. Note this mechanism
        // supports accessing a file in a .jar file.
        ClassLoader cl = getClass().getClassLoader();
        // The name from Configuration-Files is a resource name resolved by this class's loader, so
        // it may point inside a jar; null means it was not found.
        InputStream inputStream = cl.getResourceAsStream(m_sourceFileName);
        if (inputStream == null)
            throw new ComponentException("Cannot find or open configuration file " + m_sourceFileName + " from component " + m_componentName);

        // The whole file is read into memory before anything is activated.
        m_fileData = readData(inputStream);
        loadAndActivateData();
    }

    void deactivateAndRemove() {
        // Deactivate and remove a configuration using the types and
        // names stored during activate.
        OutParameter<String> errorInfo = new OutParameter<String>();

        // Only the type, name and version stored by a successful activation are passed; if
        // activation failed they are null. A failure is only logged so that unloading the
        // remaining configurations continues.
        Status retval = ConfigLoader.deactivateAndRemove(m_sourceFileName, m_configType, m_configName, m_configVersion, errorInfo);
        if (retval != Status.Pass) {
            Log.warning("Deactivation of configuration " + m_sourceFileName + " from component " + m_componentName + " failed: " + errorInfo + "\nComponent deactivation continuing.");
        }
    }

    //-------------------------------------------------------
    // Private instance methods.
    //-------------------------------------------------------

    private String readData(InputStream inputStream) throws ComponentException {
        // With no charset given, the platform default encoding decodes the file.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer stringBuffer = new StringBuffer();
        char[] characterBuffer = new char[1024];

        String fileLoadError = null;
        int count;

        try {
            // Reads in chunks of up to 1024 chars until read returns -1 at end of stream.
            while ((count = bufferedReader.read(characterBuffer, 0, characterBuffer.length)) != -1) {
                stringBuffer.append(characterBuffer, 0, count);
            }
        }
        catch (IOException ex) {
            fileLoadError = "Read from " + m_sourceFileName + " from component " + m_componentName + " failed: " + ex.getMessage();
        }
        // Close the stream; a close failure is appended to any read error.
        try {
            // Close is attempted even after a read failure, so the stream is released and both
            // messages reach one exception.
            inputStream.close();
        }
        catch (IOException ex) {
            if (fileLoadError == null)
                fileLoadError = "";
            fileLoadError = fileLoadError + "Close of " + m_sourceFileName + " from component " + m_componentName + " failed: " + ex.getMessage();
        }

        // Any read or close error discards the partially read text.
        if (fileLoadError != null)
            throw new ComponentException(fileLoadError);

        return stringBuffer.toString();
    }

    // Load and activate an XML configuration file using helpers from configLoader.
    private void loadAndActivateData() throws ComponentException {
        OutParameter<String> configType = new OutParameter<String>();
        OutParameter<String> configName = new OutParameter<String>();
        OutParameter<String> configVersion = new OutParameter<String>();
        OutParameter<String> configErrorInfo = new OutParameter<String>();

        // On Pass, ConfigLoader fills the type, name and version out parameters; otherwise the
        // error info is used.
        Status retval = ConfigLoader.loadAndActivate(m_sourceFileName, m_fileData, configType, configName, configVersion, configErrorInfo);
        // We are done with the file data.
        m_fileData = null;
        if (retval == Status.Pass) {
            // The loadAndActivate succeeded; store the underlying data for use in unload.
            m_configType = configType.getValue();
            m_configName = configName.getValue();
            m_configVersion = configVersion.getValue();
        }
        else {
            // Report the load error to the caller.
            String loadError = "Error loading component " + m_componentName + ": " + configErrorInfo.getValue();
            throw new ComponentException(loadError);
        }
    }

}
