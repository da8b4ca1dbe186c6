package com.lanbeto.test.swunittest;

/**
 * Switch configuration loader
 */
@com.lanbeto.platform.annotation.Managed
public class ConfigLoader {
    /**
     * Set the application list.
     * @param applicationList List of applications.
     */
    public final native void setApplicationList(String[] applicationList);

    /**
     * Add a configuration file.
     * @param configFile Configuration file to add to the list of configuration files
     * which can be picked up.
     */
    public final native void addConfigFile(String configFile);

    /**
     * Get the path to the configuration directory for the specified application.
     * @param applicationName The name of the application which is used to determine
     * the directory.
     * @param configName The base name of the configuration file.
     * @param directoryPath The path to the configuration directory for the specified
     * application.
     */
    public final native void getConfigDirectoryPath(String applicationName,
        String configName, com.lanbeto.platform.OutParameter<String> directoryPath);

    /**
     * Load a configuration file.
     * @param config The path to the configuration file.
     * @param version The version of the loaded configuration.
     * @param message Any message generated while loading the configuration.
     * @return The @a Result of the operation.
     */
    public final native com.lanbeto.test.unittest.Result load(String config,
        com.lanbeto.platform.OutParameter<com.lanbeto.platform.switchconfig.Version> version,
        com.lanbeto.platform.OutParameter<String> message);

    /**
     * Activate a configuration.
     * @param version The version of the configuration to activate.
     * @param message Any message generated while activating the configuration.
     * @return The @a Result of the operation.
     */
    public final native com.lanbeto.test.unittest.Result activate(
        com.lanbeto.platform.switchconfig.Version version,
        com.lanbeto.platform.OutParameter<String> message);

    /**
     * Deactivate a configuration.
     * @param version The version of the configuration to deactivate.
     * @param message Any message generated while deactivating the configuration.
     * @return The @a Result of the operation.
     */
    public final native com.lanbeto.test.unittest.Result deactivate(
        com.lanbeto.platform.switchconfig.Version version,
        com.lanbeto.platform.OutParameter<String> message);

    /**
     * Remove a configuration.
     * @param version The version of the configuration to remove.
     * @param message Any message generated while removing the configuration.
     * @return The @a Result of the operation.
     */
    public final native com.lanbeto.test.unittest.Result remove(
        com.lanbeto.platform.switchconfig.Version version,
        com.lanbeto.platform.OutParameter<String> message);

    /**
     * Export the specified configuration.
     * @param version The version of the configuration to export.
     * @param exportedData The configuration data.
     * @param message Any message about the export.
     * @return The @a Result of the operation.
     */
    public final native com.lanbeto.test.unittest.Result exportData(
        com.lanbeto.platform.switchconfig.Version version,
        com.lanbeto.platform.OutParameter<String> exportedData,
        com.lanbeto.platform.OutParameter<String> message);

    /**
     * The value mirrors this class's package and name as "swunittest::ConfigLoader". Every method
     * is native, so the loaded version, exported data and messages come back only through the
     * OutParameter arguments. The Result return reports Pass or Fail for each operation.
     */
    private static final String _RuntimeType = "swunittest::ConfigLoader";
}
