package com.lanbeto.platform.component;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

//------------------------------------------------------------------------------
// Notifier
//------------------------------------------------------------------------------
// Callback support for Java extensions to component activation and termination
// notifications.
//------------------------------------------------------------------------------

public class Notifier {
    //-------------------------------------------------------
    // Private members. Package access is required to allow Component to instantiate.
    //-------------------------------------------------------

    // Identifier of class being loaded
    static final String className = "com.lanbeto.platform.component.Notifier";

    // Common ClassLoader member setup to use on getResource().
    private final com.lanbeto.platform.classloader.ClassLoader m_classLoader =
            (com.lanbeto.platform.classloader.ClassLoader)this.getClass().getClassLoader();

    //-------------------------------------------------------
    // Constants.
    //-------------------------------------------------------

    // Path separator characters returned in ClassLoader.getResource().
    private static final char WindowsSeparator = '\\';
    private static final char UnixSeparator = '/';

    // Common property names for the target and application data.
    private static final String TargetNameProperty = "com.lanbeto.platform.component.target.name";
    private static final String TargetParametersProperty = "com.lanbeto.platform.component.target.parameters";
    private static final String TargetParametersPropertySeparator = ",";

    //-------------------------------------------------------
    // Public methods.
    //-------------------------------------------------------

    // Simple, empty constructor.
    protected Notifier() {
    }

    // Preconfigure initialization notifier.
    protected void preConfigurationInitialize() throws ComponentException {
    }

    // Postconfigure initialization notifier.
    protected void postConfigurationInitialize() throws ComponentException {
    }

    // Preconfigure termination notifier. Cannot throw an exception.
    protected void preConfigurationTerminate() {
    }

    // Postconfigure termination notifier. Cannot throw an exception.
    protected void postConfigurationTerminate() {
    }

    // Return the name of the target file from the system property
    // "com.lanbeto.platform.component.target.name".
    protected final String getTargetName() {
        // getFullTargetName already strips the path, so "/opt/lib/a.jar" gives "a.jar". The target
        // name property must be set; otherwise stripping fails on null.
        return getFileName(getFullTargetName());
    }

    // Return the target file (e.g., a DLL or JAR) named by the target name
    // property. The path is stripped and the file is looked up on the
    // classpath, then in the deploy directories.
    protected final File getTargetArchive() {
        // Strip off any path.
        String targetName = getTargetName();

        // Looked up by bare file name on this notifier's class loader first; the deploy directory
        // search may also return null.
        URL fileURL = m_classLoader.getResource(getFileName(targetName));
        if (fileURL == null) {
            // Not found on the classpath; search the deploy directories.
            return ComponentUtils.getFileFromDeployDirectories(getFileName(targetName));
        }
        return toFile(fileURL);
    }

    // Given a file name, use the class loader to find it, and return a
    // File. If the resource is not found anywhere in the search path, use
    // native code to do a search of the deploy directories.
    @Deprecated
    protected final File getResource(String fileName) throws ComponentException {
        Log.debug("getResource(" + fileName + ")");

        String targetFile = getFileName(fileName);

        URL fileURL = m_classLoader.getResource(targetFile);
        if (fileURL == null) {
            return ComponentUtils.getFileFromDeployDirectories(targetFile);
        }
        return toFile(fileURL);
    }

    // For convenience, provide a method that returns an array of string arguments
    // split from the target parameters property. Returns
    // null if the property is absent.
    protected final String[] getApplicationParameters() {
        String arguments = getTargetParametersPropertyValue();

        if (arguments == null) {
            return null;
        }
        // Splits on a bare comma and keeps surrounding spaces, so "a, b" gives "a" and " b".
        return arguments.split(TargetParametersPropertySeparator);
    }

    // Get the application directory to copy files into. Note this routine
    // validates that the directory exists and is accessible, but does not check
    // the directory for security or sharing, e.g. by other processes in the group.
    protected final File getOutputDirectory() {
        String errorPrefix = "getOutputDirectory failure: ";

        // The output directory is the value of the com.lanbeto.application.class.path system
        // property.
        String outputDirectory = System.getProperty("com.lanbeto.application.class.path");
        if (outputDirectory == null) {
            Log.warning(errorPrefix + "cannot find directory");
            return null;
        }

        // Verify the directory can be read, written and executed.
        File dir = new File(outputDirectory);
        // Any failed check logs a warning and returns null rather than throwing.
        if (!dir.isDirectory()
                || !dir.canExecute()
                || !dir.canRead()
                || !dir.canWrite()) {
            Log.warning(errorPrefix + "directory permission problems on " + outputDirectory);
            return null;
        }
        return dir;
    }

    // Add the file to the classpath of this notifier's class loader.
    protected final void addToClassPath(File file) {
        // Extends the classpath of the loader that loaded this notifier's class, not that of the
        // whole process.
        m_classLoader.addToClasspath(file.getPath());
    }

    //-------------------------------------------------------
    // Private instance methods.
    //-------------------------------------------------------

    // Return only the file proper name from a fully specified path, ignoring all path information.
    private String getFileName(String targetFile) {
        // Whichever separator comes last wins, so "lib\\x/a.jar" gives "a.jar"; a path ending in a
        // separator gives an empty name.
        int unixPosition = targetFile.lastIndexOf(UnixSeparator);
        int windowsPosition = targetFile.lastIndexOf(WindowsSeparator);
        int lastSeparator = Math.max(unixPosition, windowsPosition);

        String targetName = targetFile;
        if (lastSeparator >= 0) {
            // Always holds, because lastIndexOf returns a value below the string length.
            assert targetFile.length() > lastSeparator;
            targetName = targetFile.substring(lastSeparator + 1);
        }

        return targetName;
    }

    // Convert a resource URL to a File, decoding any escaped characters in its path.
    private static File toFile(URL url) {
        String path = null;
        try {
            path = url.toURI().getPath();
        } catch (URISyntaxException e) {
            // The path is taken from the URL as it stands.
        }
        return new File(path != null ? path : url.getFile());
    }

    // Return the file name from the target name property.
    private String getFullTargetName() {
        // The property value may be either relative or absolute.
        String fullTargetName = getTargetNamePropertyValue();
        assert fullTargetName != null;
        return getFileName(fullTargetName);
    }

    private String getTargetNamePropertyValue() {
        return System.getProperty(TargetNameProperty);
    }

    private String getTargetParametersPropertyValue() {
        return System.getProperty(TargetParametersProperty);
    }
}
