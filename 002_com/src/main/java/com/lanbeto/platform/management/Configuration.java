package com.lanbeto.platform.management;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.modelmbean.DescriptorSupport;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.SimpleType;

/**
* The Configuration MBean.  This bean supports configuration management
* on the node.
*/

class Configuration implements DynamicMBean {
    private static final String MyDomainName =
            "com.lanbeto.platform.management";
    private static final String MyType =
            "Configuration";
    private static final String MyDescription =
            "This MBean supports configuration management on the node.";

    // First define the operation names supported
    private static final String DisplayCommand = "display";
    private static final String LoadCommand = "load";
    private static final String LoadNamedResourceCommand = "loadNamedResource";
    private static final String ActivateCommand = "activate";
    private static final String DeactivateCommand = "deactivate";
    private static final String RemoveCommand = "remove";
    private static final String ExportCommand = "export";
    private static final String ClearHistoryCommand = "clearhistory";

    // Target for invocations
    private static final String Target = "configuration";

    // Names for the parameters passed in operations
    private static final String TypeParameter = "type";
    private static final String NameParameter = "name";
    private static final String VersionParameter = "version";
    private static final String HistoryParameter = "history";
    private static final String SourceParameter = "source";
    private static final String QueuedParameter = "queued";
    private static final String IgnoreThrottleParameter = "ignorethrottle";
    private static final String DateParameter = "date";


    // Logger
    private Logger m_logger;

    public Configuration() {
        // The empty name is the root logger, so these warnings go to whatever handlers the root
        // logger has.
        m_logger = Logger.getLogger("");
    }

    /**
     * Public method used to obtain the object name associated with this bean.
     * Note - this method is *not* part of the JMX interface.  It is an API
     * used by the Admin service.
     * @return The JMX object name of this bean.
     */
    public ObjectName getObjectName() {
        ObjectName name = null;
        try {
            // This yields "com.lanbeto.platform.management:type=Configuration". On failure the
            // error is logged and null is returned instead of throwing.
            name = new ObjectName(MyDomainName, "type", MyType);
        }
        catch (MalformedObjectNameException ex) {
            m_logger.severe("failed to create ObjectName: " +
                    ex.getMessage());
            return null;
        }
        return name;
    }

    /**
     * From the DynamicMBean interface.  Returns the MBeanInfo that describes
     * the operations and attributes supported by this MBean.
     * @see javax.management.DynamicMBean#getMBeanInfo
     * @return MBeanInfo for this bean.
     */
    public MBeanInfo getMBeanInfo() {
        OpenMBeanConstructorInfo[] clist = null;
        MBeanNotificationInfo[] nlist = null;
        OpenMBeanAttributeInfo[] alist = null;
        // The descriptions are rebuilt on every call. Attributes, constructors and notifications
        // are left null because the bean exposes only operations.
        OpenMBeanOperationInfo[] olist = getOperationInfo();

        // The class name reported to JMX clients is the runtime class name of this instance.
        OpenMBeanInfoSupport info = new OpenMBeanInfoSupport(
            this.getClass().getName(),
            MyDescription,
            alist,
            clist,
            olist,
            nlist);

        return info;
    }

    /**
     * From the DynamicMBean interface.  This is the primary protocol method
     * used to invoke the MBean operations.
     * @see javax.management.DynamicMBean#invoke
     */
    public Object invoke(
            String actionName,
            Object[] params,
            String[] signature) {

        // The command is copied into a local so the loadNamedResource path can rewrite it to load
        // without touching actionName.
        String command = actionName;
        AdminServiceUtils.checkParameters(params);
        // Unknown commands and bad argument counts throw RuntimeMBeanException here, so they never
        // reach PluginUtils. The signature argument is never consulted, and arguments are matched
        // by position only.
        String[] parameters = getParameters(command, params);
        // No global modifiers are passed to the plugin for any configuration command.
        String[] globalParameters = null; // No global modifiers here...

        // Build the plugin utility and do an executeCommand
        PluginUtils utils = new PluginUtils();

        // Mangle the parameters to fit the model expected by PluginUtils
        if (command.equals(LoadCommand) ||
                command.equals(LoadNamedResourceCommand)) {
            // These are both the same, existing command :)
            String[] resourceList = new String[2];

            if (command.equals(LoadCommand)) {
                // For load, resourceList becomes ["/configuration/data.kcs", <source text>], and
                // slot 1 of the parameters is replaced by that same path. For example ["source",
                // "<xml...>"] becomes ["source", "/configuration/data.kcs"].
                resourceList[0] = "/" + Target + "/" + "data.kcs";
                // The parameters came from a kcs resource instead of a file
                // path.
                resourceList[1] = parameters[1];
                // Provide something more understandable in logs
                parameters[1] = "/" + Target + "/" + "data.kcs";
            }
            else {
                // Only the two load commands reach this branch, so the else must be
                // loadNamedResource.
                assert(command.equals(LoadNamedResourceCommand));
                // PluginUtils has a published model for getting resources from
                // the jar file instead of the control directory.
                resourceList[0] = parameters[0];
                // Slot 0 is the resource name and slot 1 the source text, as getParameters laid
                // them out for loadNamedResource.
                resourceList[1] = parameters[1];
                // Remap things to 'load'
                parameters[0] = SourceParameter;
                // The first pair becomes "source" = resource name, so the plugin sees an ordinary
                // load.
                parameters[1] = resourceList[0];
                // Finally rewrite the command
                command = LoadCommand;
            }
            // The resource list is set only for the two load commands. Every other command goes to
            // the plugin with parameters alone.
            utils.resourceList = resourceList;
        }
        // The plugin always receives the command under the single target "configuration", and its
        // string array is returned to the JMX caller unchanged.
        String[] result = utils.executePluginCommand(command,
            Target,
            globalParameters,
            parameters);
        return(result);
    }


    /**
     * From the DynamicMBean interface.  This is a required method implemented
     * to allow multiple attributes to be set with a single invocation.
     * UNSUPPORTED.
     * @see javax.management.DynamicMBean#setAttributes
     * @return null
     */
    public AttributeList setAttributes(AttributeList attributes) {
        // Attributes are not supported: this always returns null, whatever names are requested.
        return null;
    }

    /**
     * From the DynamicMBean interface.  This is a required method implemented
     * to allow multiple attributes to be retrieved with a single invocation.
     * UNSUPPORTED.
     * @see javax.management.DynamicMBean#getAttributes
     * @return null
     */
    public AttributeList getAttributes(String[] attributes) {
        return null;
    }

    /**
     * From the DynamicMBean interface.  This is a required method implemented
     * to allow attributes to be set.  UNSUPPORTED.
     * @see javax.management.DynamicMBean#setAttribute
     */
    public void setAttribute(Attribute attribute) {

    }

    /**
     * From the DynamicMBean interface.  This is a required method implemented
     * to allow attributes to be retrieved.  UNSUPPORTED.
     * @see javax.management.DynamicMBean#getAttribute
     * @return null
     */
    public Object getAttribute(String attribute) {
        // No attribute exists, so every name yields null.
        return null;
    }

    /**
     * Method to get the operation info describing the complete list of
     * configuration operations.
     * @return An array of OpenMBeanOperationInfo instances describing the
     * operations. An entry is null if its description could not be built.
     */
    private OpenMBeanOperationInfo[] getOperationInfo() {

        // The display operation
        OpenMBeanOperationInfo display = getDisplayOperationInfo();

        // The load operation
        OpenMBeanOperationInfo load = getLoadOperationInfo();

        // The loadNamedResource operation
        OpenMBeanOperationInfo loadNamedResource =
                getLoadNamedResourceOperationInfo();

        // The activate operation
        OpenMBeanOperationInfo activate = getActivateOperationInfo();

        // The deactivate operation
        OpenMBeanOperationInfo deactivate = getDeactivateOperationInfo();

        // The remove operation
        OpenMBeanOperationInfo remove = getRemoveOperationInfo();

        // The export operation
        OpenMBeanOperationInfo export = getExportOperationInfo();

        // The clearhistory operation
        OpenMBeanOperationInfo clear = getClearHistoryOperationInfo();

        // The array is in this fixed order, not the order in which the entries were built. Any
        // entry is null if its description failed to build.
        OpenMBeanOperationInfo[] result = new OpenMBeanOperationInfo[8];
        result[0] = display;
        result[1] = load;
        result[2] = activate;
        result[3] = deactivate;
        result[4] = remove;
        result[5] = export;
        result[6] = clear;
        result[7] = loadNamedResource;

        return result;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getDisplayOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        OpenMBeanParameterInfoSupport p1 = null;
        OpenMBeanParameterInfoSupport p2 = null;
        OpenMBeanParameterInfoSupport p3 = null;
        OpenMBeanParameterInfoSupport p4 = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[4];

            // Define the first parameter
            DescriptorSupport des = new DescriptorSupport();
            // The default is an empty String because the default value must match the STRING open
            // type given below.
            des.setField("defaultValue", "");

            // Since the defaultValue has been specified, the last parameter
            // of this constructor can be ommitted.
            // The openType must conform to the defaultValue though.
            p1 = new OpenMBeanParameterInfoSupport(
            TypeParameter,
            "The configuration type",
            SimpleType.STRING,
            des);

            // Name parameter
            // The name parameter (which is also optional, but has no default)
            p2 = new OpenMBeanParameterInfoSupport(
            NameParameter,
            "The configuration name",
            SimpleType.STRING);

            // The version parameter
            // Version parameter (which is also optional, but has no default)
            p3 = new OpenMBeanParameterInfoSupport(
            VersionParameter,
            "The configuration version",
            SimpleType.STRING);

            // The history parameter (which is optional)
            Boolean def = new Boolean(false);
            // Only the history flag and the type get defaults. Name and version have no default
            // value.
            p4 = new OpenMBeanParameterInfoSupport(
            HistoryParameter,
            "Display a history of configuration state changes",
            SimpleType.BOOLEAN,
            def);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;
            params[3] = p4;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            DisplayCommand,
            "Display a configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getLoadOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[3];

            // The filename or configuration string
            OpenMBeanParameterInfoSupport p1 = new OpenMBeanParameterInfoSupport(
            SourceParameter,
            "The configuration data to load",
            SimpleType.STRING);

            // Optional Queued Parameter
            Boolean def = new Boolean(false);
            // Queued defaults to false when the caller leaves it out.
            OpenMBeanParameterInfoSupport p2 = new OpenMBeanParameterInfoSupport(
            QueuedParameter,
            "Optional parameter controlling queued execution.",
            SimpleType.BOOLEAN,
            def);

            def = new Boolean(false);
            // Ignoring the throttle also defaults to false.
            OpenMBeanParameterInfoSupport p3 = new OpenMBeanParameterInfoSupport(
            IgnoreThrottleParameter,
            "Optional parameter controlling whether to ignore the node's throttle threshold.",
            SimpleType.BOOLEAN,
            def);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            LoadCommand,
            "Load a configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getLoadNamedResourceOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[4];

            // The name comes first, and getParameters reads it from argument 0.
            OpenMBeanParameterInfoSupport p1 = new OpenMBeanParameterInfoSupport(
            NameParameter,
            "The name of the configuration resource to load",
            SimpleType.STRING);

            // The filename or configuration string
            OpenMBeanParameterInfoSupport p2 = new OpenMBeanParameterInfoSupport(
            SourceParameter,
            "The configuration data to load",
            SimpleType.STRING);

            // Optional Queued Parameter
            Boolean def = new Boolean(false);
            OpenMBeanParameterInfoSupport p3 = new OpenMBeanParameterInfoSupport(
            QueuedParameter,
            "Optional parameter controlling queued execution.",
            SimpleType.BOOLEAN,
            def);

            def = new Boolean(false);
            OpenMBeanParameterInfoSupport p4 = new OpenMBeanParameterInfoSupport(
            IgnoreThrottleParameter,
            "Optional parameter controlling whether to ignore the node's throttle threshold.",
            SimpleType.BOOLEAN,
            def);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;
            params[3] = p4;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            LoadNamedResourceCommand,
            "Load a named configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getActivateOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[4];

            // The configuration type
            OpenMBeanParameterInfoSupport p1 = new OpenMBeanParameterInfoSupport(
            TypeParameter,
            "The configuration type",
            SimpleType.STRING);

            // The configuration name
            OpenMBeanParameterInfoSupport p2 = new OpenMBeanParameterInfoSupport(
            NameParameter,
            "The configuration name",
            SimpleType.STRING);

            OpenMBeanParameterInfoSupport p3 = new OpenMBeanParameterInfoSupport(
            VersionParameter,
            "The configuration version",
            SimpleType.STRING);

            // Optional Queued Parameter
            Boolean def = new Boolean(false);
            OpenMBeanParameterInfoSupport p4 = new OpenMBeanParameterInfoSupport(
            QueuedParameter,
            "Optional parameter controlling queued execution.",
            SimpleType.BOOLEAN,
            def);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;
            params[3] = p4;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING,
                    "Failed to build MBean description",
                    ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            ActivateCommand,
            "Activate a configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getDeactivateOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[4];

            // The configuration type
            OpenMBeanParameterInfoSupport p1 = new OpenMBeanParameterInfoSupport(
            TypeParameter,
            "The configuration type",
            SimpleType.STRING);

            // The configuration name
            OpenMBeanParameterInfoSupport p2 = new OpenMBeanParameterInfoSupport(
            NameParameter,
            "The configuration name",
            SimpleType.STRING);

            OpenMBeanParameterInfoSupport p3 = new OpenMBeanParameterInfoSupport(
            VersionParameter,
            "The configuration version",
            SimpleType.STRING);
            // Optional Queued Parameter
            Boolean def = new Boolean(false);
            OpenMBeanParameterInfoSupport p4 = new OpenMBeanParameterInfoSupport(
            QueuedParameter,
            "Optional parameter controlling queued execution.",
            SimpleType.BOOLEAN,
            def);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;
            params[3] = p4;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            DeactivateCommand,
            "Deactivate a configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getRemoveOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        OpenMBeanParameterInfoSupport p1 = null;
        OpenMBeanParameterInfoSupport p2 = null;
        OpenMBeanParameterInfoSupport p3 = null;
        OpenMBeanParameterInfoSupport p4 = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[4];

            // The configuration type
            p1 = new OpenMBeanParameterInfoSupport(
            TypeParameter,
            "The configuration type",
            SimpleType.STRING);

            // The configuration name
            p2 = new OpenMBeanParameterInfoSupport(
            NameParameter,
            "The configuration name",
            SimpleType.STRING);

            p3 = new OpenMBeanParameterInfoSupport(
            VersionParameter,
            "The configuration version",
            SimpleType.STRING);

            // Optional Queued Parameter
            Boolean def = new Boolean(false);
            p4 = new OpenMBeanParameterInfoSupport(
            QueuedParameter,
            "Optional parameter controlling queued execution.",
            SimpleType.BOOLEAN,
            def);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;
            params[3] = p4;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            RemoveCommand,
            "Remove a configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getExportOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        OpenMBeanParameterInfoSupport p1 = null;
        OpenMBeanParameterInfoSupport p2 = null;
        OpenMBeanParameterInfoSupport p3 = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[3];

            p1 = new OpenMBeanParameterInfoSupport(
            TypeParameter,
            "The configuration type",
            SimpleType.STRING);

            p2 = new OpenMBeanParameterInfoSupport(
            NameParameter,
            "The configuration name",
            SimpleType.STRING);

            p3 = new OpenMBeanParameterInfoSupport(
            VersionParameter,
            "The configuration version",
            SimpleType.STRING);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            ExportCommand,
            "Export a configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get a description of this operation.
     * @return The operation info describing this operation.
     */
    private OpenMBeanOperationInfo getClearHistoryOperationInfo() {

        // Create the parameter array
        OpenMBeanParameterInfo[] params;

        // And the return type for the operation
        ArrayType<String> rettype = null;

        OpenMBeanParameterInfoSupport p1 = null;
        OpenMBeanParameterInfoSupport p2 = null;
        OpenMBeanParameterInfoSupport p3 = null;
        OpenMBeanParameterInfoSupport p4 = null;

        try {

            // First the parameters, which are in order
            params = new OpenMBeanParameterInfo[4];

            // The configuration type
            p1 = new OpenMBeanParameterInfoSupport(
            TypeParameter,
            "The configuration type",
            SimpleType.STRING);

            // The configuration name
            p2 = new OpenMBeanParameterInfoSupport(
            NameParameter,
            "The configuration name",
            SimpleType.STRING);

            p3 = new OpenMBeanParameterInfoSupport(
            VersionParameter,
            "The configuration version",
            SimpleType.STRING);

            // Optional Date Parameter
            p4 = new OpenMBeanParameterInfoSupport(
            DateParameter,
            "Optional parameter used to set the newest date of records to be cleared.",
            SimpleType.STRING);

            params[0] = p1;
            params[1] = p2;
            params[2] = p3;
            params[3] = p4;

            // Now the return type...
            rettype = new ArrayType<String>(1, SimpleType.STRING);

        }
        catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }
        catch (OpenDataException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }

        OpenMBeanOperationInfoSupport op =
            new OpenMBeanOperationInfoSupport(
            ClearHistoryCommand,
            "Clear the state change history for the specified configuration",
            params,
            rettype,
            MBeanOperationInfo.ACTION);

        return op;
    }

    /**
     * Method to get and retype the parameters for this operation.
     * This operation declares the parameters as being of type Object
     * for the applicable parameters.  This is done so that null
     * values can be passed in for all optional parameters.  However,
     * after ensuring that all parameters are non-null, the remaining
     * parameters are cast to their actual type.
     * @param command The operation whose parameters are being returned.
     * @param params The array of parameters to be checked and retyped.
     * @return The string array of fixed-up parameters.
     * @throws RuntimeMBeanException When an unrecoverable error occurs.
     */
    private String[] getParameters(String command, Object[] params) {

        String[] parameters = null;

        // Allocate the parameters array as name/value pairs
        if (params.length > 0) {
            // Each argument becomes a key/value pair, so three arguments give six slots, for
            // example ["type", t, "name", n, "version", v]. With no arguments the array stays
            // null.
            parameters = new String[params.length * 2];
        }

        // This is cleared only by a count no case accepts. The single check at the end then throws
        // for every command.
        Boolean paramsok = true;

        // Check each command and validate the parameters

        if (command.equals(DisplayCommand)) {

            String type = null;
            String name = null;
            String version = null;
            Boolean history = null;

            // The cases run from longest to shortest and fall through, so each count fills its own
            // extra pair and then every shorter one. Keys stay at fixed even slots, for example
            // "history" always sits at slot 6.
            switch (params.length) {
                case 4:

                    // The value is unboxed by Boolean.toString, so history must be a non-null
                    // Boolean when four arguments are given. A non-Boolean value throws
                    // ClassCastException.
                    history = (Boolean)params[3];
                    parameters[6] = HistoryParameter;
                    parameters[7] = Boolean.toString(history);

                case 3:

                    version = (String)params[2];
                    parameters[4] = VersionParameter;
                    parameters[5] = version;

                case 2:

                    name = (String)params[1];
                    parameters[2] = NameParameter;
                    parameters[3] = name;

                case 1:

                    type = (String)params[0];
                    parameters[0] = TypeParameter;
                    parameters[1] = type;

                    break;

                // With zero arguments the method returns null parameters for display. With more
                // than four, every slot is left null.
                default:
                    // Any other count is passed through unchecked
                    break;
            }

        }
        else { // command check

            if (command.equals(LoadCommand)) {

                String source = null;
                Boolean queued = null;
                Boolean ignorethrottle = null;

                // Load accepts one to three arguments: source, then queued, then ignorethrottle.
                switch (params.length) {
                    case 3:

                        // The value is unboxed, so a non-null Boolean is required here.
                        ignorethrottle = (Boolean)params[2];
                        parameters[4] = IgnoreThrottleParameter;
                        parameters[5] = Boolean.toString(ignorethrottle);

                    case 2:

                        queued = (Boolean)params[1];
                        parameters[2] = QueuedParameter;
                        parameters[3] = Boolean.toString(queued);

                    case 1:

                        source = (String)params[0];
                        parameters[0] = SourceParameter;
                        parameters[1] = source;

                        break;

                    case 0:
                        // No parameters passed, not valid.  Fall through and
                        // throw a RuntimeMBeanException....
                    default:
                        // Zero arguments or more than three arguments are rejected through the
                        // count check at the end.
                        paramsok = false;
                        break;

                }

                // The source must not be null
                if (paramsok == true &&
                        source == null) {
                    // Error
                    String msg = "load() operation got null source parameter.";
                    // This is reached when the count was valid but the first argument was null.
                    // Casting null to String succeeds, so this is the point where a missing source
                    // is caught.
                    m_logger.warning(msg);
                    RuntimeMBeanException ex = new RuntimeMBeanException(null,
                            msg);
                    throw(ex);
                }

            }
            else { // command check

                if (command.equals(LoadNamedResourceCommand)) {

                    String name = null;
                    String source = null;
                    Boolean queued = false;
                    Boolean ignorethrottle = false;

                    // loadNamedResource is odd in that it must use the same
                    // command 'load' as the AdminService.  This means that
                    // unlike all other operations, its parameters do not map
                    // 1:1.  These are constructed entirely within this
                    // operation invocation, so subscript blindly.

                    // First, two extra parameters will be added
                    parameters = new String[6];

                    // With four arguments the six slots hold [name, source, "queued", q,
                    // "ignorethrottle", i]. The name and source values share the first pair and
                    // neither gets a key of its own, which is why six slots are enough instead of
                    // params.length * 2.
                    switch (params.length) {
                        case 4:

                            ignorethrottle = (Boolean)params[3];
                            parameters[4] = IgnoreThrottleParameter;
                            parameters[5] = Boolean.toString(ignorethrottle);

                        case 3:

                            queued = (Boolean)params[2];
                            parameters[2] = QueuedParameter;
                            parameters[3] = Boolean.toString(queued);

                        case 2:

                            source = (String)params[1];
                            // name in the first
                            name = (String)params[0];
                            // Slot 0 holds the resource name value rather than a key. invoke
                            // copies slots 0 and 1 into the resource list and then rewrites them
                            // as the pair "source" = name, so this layout must stay as it is.
                            parameters[0] = name;
                            parameters[1] = source;

                            break;

                        case 0:
                            // No parameters passed, not valid.  Fall through
                            // and throw a RuntimeMBeanException....
                        default:
                            // Exactly one argument, zero arguments, or more than four arguments
                            // are rejected. Both a name and a source are always required.
                            paramsok = false;
                            break;

                    }

                    // The name must not be null
                    if (paramsok == true &&
                            name == null) {
                        // Error
                        String msg =
                                "load() operation got null name parameter.";
                        // The name is checked before the source, so a call missing both reports
                        // the name.
                        m_logger.warning(msg);
                        RuntimeMBeanException ex = new RuntimeMBeanException(
                                null,
                                msg);
                        throw(ex);
                    }

                    // Check again for source...
                    if (paramsok == true &&
                            source == null) {
                        // Error
                        String msg =
                                "load() operation got null source parameter.";
                        m_logger.warning(msg);
                        RuntimeMBeanException ex = new RuntimeMBeanException(
                                null,
                                msg);
                        throw(ex);
                    }

                }
                else { // command check

                    if (command.equals(ActivateCommand) ||
                            command.equals(DeactivateCommand) ||
                            command.equals(RemoveCommand)) {

                        // Handle all these operations together

                        String type = null;
                        String name = null;
                        String version = null;
                        Boolean queued = null;

                        // Activate, deactivate and remove need three or four arguments. Type, name
                        // and version are always required and are filled in one block. One or two
                        // arguments fall to default and are rejected.
                        switch (params.length) {
                            case 4:

                                // A non-null Boolean is needed here because the value is unboxed.
                                queued = (Boolean)params[3];
                                parameters[6] = QueuedParameter;
                                parameters[7] = Boolean.toString(queued);

                            case 3:

                                version = (String)params[2];
                                parameters[4] = VersionParameter;
                                parameters[5] = version;

                                name = (String)params[1];
                                parameters[2] = NameParameter;
                                parameters[3] = name;

                                type = (String)params[0];
                                parameters[0] = TypeParameter;
                                parameters[1] = type;

                                break;
                            case 0:
                                // No parameters passed, not valid.  Fall
                                // through and throw a RuntimeMBeanException....
                            default:
                                paramsok = false;
                                break;

                        }
                    }
                    else { // command check

                        if (command.equals(ExportCommand)) {

                            String type = null;
                            String name = null;
                            String version = null;


                            // Export accepts one to three arguments: type, then name, then
                            // version. There is no queued option.
                            switch (params.length) {
                                case 3:

                                    version = (String)params[2];
                                    parameters[4] = VersionParameter;
                                    parameters[5] = version;

                                case 2:

                                    name = (String)params[1];
                                    parameters[2] = NameParameter;
                                    parameters[3] = name;

                                case 1:

                                    type = (String)params[0];
                                    parameters[0] = TypeParameter;
                                    parameters[1] = type;

                                    break;
                                case 0:
                                    // No parameters passed, not valid.  Fall
                                    // through and throw a
                                    // RuntimeMBeanException....
                                default:
                                    paramsok = false;
                                    break;

                            }

                        } // export check
                        else { // command check
                            if (command.equals(ClearHistoryCommand)) {
                                String type = null;
                                String name = null;
                                String version = null;
                                String date = null;

                                // This follows the display pattern. Any count outside one to four
                                // is not rejected, and with zero arguments the parameters stay
                                // null.
                                switch (params.length) {
                                    case 4:

                                        date = (String)params[3];
                                        // The date travels under the "date" key at slots 6 and 7.
                                        parameters[6] = DateParameter;
                                        parameters[7] = date;

                                    case 3:

                                        version = (String)params[2];
                                        parameters[4] = VersionParameter;
                                        parameters[5] = version;

                                    case 2:

                                        name = (String)params[1];
                                        parameters[2] = NameParameter;
                                        parameters[3] = name;

                                    case 1:

                                        type = (String)params[0];
                                        parameters[0] = TypeParameter;
                                        parameters[1] = type;

                                        break;
                                    default:
                                        // Any other count is passed through
                                        // unchecked
                                        break;

                                }

                            } // clearhistory check
                            else { // command check

                                // We do not recognize this command.
                                String msg = "Configuration MBean got " +
                                        "invalid command: " +
                                        command;
                                // Any name other than the eight operation names ends here, before
                                // any count check.
                                m_logger.warning(msg);
                                RuntimeMBeanException ex =
                                        new RuntimeMBeanException(null, msg);
                                throw(ex);

                            } // command check
                        } // command check
                    } // command check
                } // command check
            } // command check
        } // command check

        // One message covers every command, and the count in it is the raw JMX argument count.
        if (paramsok == false) {
            // We have a command and parameter count mismatch here.
            String msg =
                "Configuration operation " +
                command +
                "got incorrect number of parameters [" +
                params.length +
                "].";
            m_logger.warning(msg);
            RuntimeMBeanException ex = new RuntimeMBeanException(null, msg);
            throw(ex);
        }

        // Pairs are returned in argument order. The result is null when display or clearhistory
        // was called with no arguments.
        return parameters;
    }
}
