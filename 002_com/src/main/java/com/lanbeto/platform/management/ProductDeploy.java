package com.lanbeto.platform.management;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * All products utilizing deploy must extend this class and
 * implement all abstract methods
 *
 */
public abstract class ProductDeploy {
    /**
     * Both stay null until setOutput and setOptions are called; the helpers below require them to
     * be set first.
     */
    private Output m_output = null;
    private Options m_options = null;

    /**
     * Print usage message and end program.
     *
     * @param errorMsg - The error message
     */
    protected final void dieUsage(String errorMsg) {
        // The check runs only with assertions enabled; without them a missing Output fails with
        // NullPointerException.
        assert(m_output != null) : this;
        m_output.dieUsage(errorMsg);
    }

    /**
     * Prints out a debug message
     *
     * @param message the text of the message to print
     */
    protected final void debugPrint(String message) {
        assert(m_output != null) : this;
        m_output.debugPrint(message);
    }

    /**
     * Returns the archive target usage message for archive that are not
     * attached to a node
     *
     * @return The usage message
     */
    public abstract String detatchedArchiveTargetUsageMessage();

    /**
     * Returns true if the passed path is one of the
     * products archive targets. False otherwise.
     *
     * @param path the name of the target to test
     * @return true if passed name is a valid target name
     *         for the archive being installed
     */
    public abstract boolean isArchiveTarget(String path);

    /**
     * Check deploy object for an application parameter that is out of place
     *
     * @param allTarget the all target whose application options are being checked
     * @param applicationName the name of the application
     */
    public abstract void misplacedApplicationParameterAudit(String allTarget, String applicationName);

    /**
     * Process all arguments beginning with --appoption: for a deployable thing and set
     * local variables that one can later use to access those arguments
     *
     * @param application the application whose parameters are being processed
     * @param applicationOptionList a list of application options extracted with
     *                              the application
     */
    public abstract void processApplicationParameters(String application, ArrayList<String> applicationOptionList);

    /**
     * Returns the list of coordinate directories
     *
     * @return the list of coordinate directories
     */
    public abstract ArrayList<String> getFullPathTargetFileList();

    /**
     * The archive root path to install
     *
     * @return a path of the archive root
     */
    public abstract Path getRootPath();

    /**
     * Returns the list of coordinate directoies whose paths
     * must have their base name stripped and merged with the root path
     *
     * @return a list of coordinate paths including path to be stripped and merged
     */
    public abstract ArrayList<String> getStripPathTargetFileList();

    /**
     * Returns true if the target should copy when copy is not explicitly
     * specified on the command line. The default can vary between
     * products.
     *
     * @return true if copy if the default target.
     */
    public abstract boolean getCopyTargetDefault();

    /**
     * Performs product specific checks for whether or not the class specifed
     * by mainClassName should be designted as a main target for the current
     * deployed or undeployed application
     *
     * This should rarely return true
     *
     * @param mainClassName the name of the class to check
     * @return true if mainClassName is not an actual main target for the
     *         deployed application. False otherwise
     */
    public abstract boolean skipMain(String mainClassName);

    /**
     * Returns the class path of the external jars for the
     * passed in name. The jars could have been identified with
     * the --appoption:external-jars option or possibly some other
     * method appropriate for the product
     *
     * @param applicationName the name of the engine
     * @return the class path entries which will be appended to the engine's class path
     */
    public abstract List<String> getEngineExternalClassPath(String applicationName);

    /**
     * Allows archives to merge in their own JVM properties into an engine
     *
     * @param engineName the name of the engine
     * @param javaOptions the current java options
     * @return a list containing the merged properties
     */
    public abstract List<String> mergeVMProperties(String engineName, List<String> javaOptions);

    /**
     * Unlike setOptions, this is not final, so a subclass may override it.
     */
    public void setOutput(Output output) {
        m_output = output;
    }

    public final void setOptions(Options options) {
        m_options = options;
    }

    /**
     * Package-private, so subclasses outside this package reach the options only through
     * setEffectiveTarget.
     */
    final Options getOptions() {
        assert(m_options != null) : this;
        return m_options;
    }

    public final void setEffectiveTarget(String effectiveTargetName) {
        // Requires setOptions to have been called.
        getOptions().setEffectiveTarget(effectiveTargetName);
    }

    @Override
    public String toString() {
        // Either field may still be null here.
        return "ProductDeploy [m_output=" + m_output + ", m_options=" + m_options + "]";
    }
}
