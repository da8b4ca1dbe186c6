/*
 * Exposes management commands to JMX as a DynamicMBean. getMBeanInfo describes two read-only
 * attributes and one "execute" operation using open types. invoke turns a command, a target and an
 * optional parameter string into a plugin command run through PluginUtils, and attribute reads are
 * handed to AttributeUtils. Each request builds its own helper objects, so no state other than the
 * logger is kept between calls, and requests to write attributes are only logged.
 */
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
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.SimpleType;

class PluginService implements DynamicMBean {
    // Our domain name
    private static final String MyDomainName = "com.lanbeto.platform.management";

    // The type of this MBean
    private static final String MyType = "Management";

    // The description of this MBean
    private static final String MyDescription =
                "This MBean is used to run management commands on a node.";

    // The description of our "Targets" attribute
    private static final String TargetsAttributeName = "Targets";
    private static final String TargetsAttributeDescription =
                "The list of execute command targets";

    // The description of our "Node Name" attribute
    private static final String NodeNameAttributeName = "Node Name";
    private static final String NodeNameAttributeDescription =
                "The name of the node";

    /**
     * Logger.getLogger("") returns the root logger, so these warnings go to whatever handlers the
     * root logger has.
     */
    private Logger m_logger = Logger.getLogger("");

    public PluginService() {
    }

    /**
     * Callers must check for null, since a malformed name is logged and swallowed here rather than
     * thrown.
     */
    public ObjectName getObjectName() {
        ObjectName name = null;
        try {
            // Produces "com.lanbeto.platform.management:type=Management", or null if that name
            // cannot be built.
            name = new ObjectName(MyDomainName, "type", MyType);
        } catch (MalformedObjectNameException ex) {
            m_logger.log(Level.WARNING, "Failed to create ObjectName", ex);
            return null;
        }
        return name;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        // Null constructor and notification arrays are taken as empty, so the MBean advertises
        // neither.
        OpenMBeanConstructorInfo[] clist = null;
        MBeanNotificationInfo[] nlist = null;
        OpenMBeanAttributeInfo[] alist = getAttributeInfo();
        OpenMBeanOperationInfo[] olist = getOperationInfo();
        OpenMBeanInfoSupport info;
        info = new OpenMBeanInfoSupport(getClass().getName(), MyDescription,
            alist, clist, olist, nlist);
        return info;
    }

    /**
     * Only one operation, execute, is published; its info is wrapped in a one-element array.
     */
    private OpenMBeanOperationInfo [] getOperationInfo() {
        OpenMBeanOperationInfo info = getExecuteOperationInfo();
        OpenMBeanOperationInfo result [] = new OpenMBeanOperationInfo[1];
        result[0] = info;
        return result;
    }

    private OpenMBeanOperationInfo getExecuteOperationInfo() {
        // All three parameters are strings; "parameters" is one string such as "-delimiter , -x 1"
        // that invoke later splits with PluginUtils.parseParameters.
        OpenMBeanParameterInfo[] params = new OpenMBeanParameterInfo[3];
        ArrayType<String> rettype = null;
        OpenMBeanParameterInfoSupport p1 = null;
        OpenMBeanParameterInfoSupport p2 = null;
        OpenMBeanParameterInfoSupport p3 = null;

        try {
            p1 = new OpenMBeanParameterInfoSupport("command",
                    "The command to execute", SimpleType.STRING);
            p2 = new OpenMBeanParameterInfoSupport("target",
                    "The command target", SimpleType.STRING);
            p3 = new OpenMBeanParameterInfoSupport("parameters",
                    "The command parameters", SimpleType.STRING);
            params[0] = p1;
            params[1] = p2;
            params[2] = p3;
            // The declared return type is a one-dimensional String array, matching the String[]
            // that invoke returns.
            rettype = new ArrayType<String>(1, SimpleType.STRING);
        } catch (IllegalArgumentException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        } catch (OpenDataException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }

        //
        // Create the operation info.
        OpenMBeanOperationInfoSupport op = new OpenMBeanOperationInfoSupport(
                                    "execute", "Execute an administration command",
                                    params, rettype, MBeanOperationInfo.ACTION);
        return op;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) {
        if (params.length < 2) {
            m_logger.severe("invoke() did not get required parameters");
            // TODO: throw an exception
        }

        AdminServiceUtils.checkParameters(params);

        // Arguments are read by position only: 0 is the command, 1 the target, and the optional 2
        // the parameter string; actionName and signature are never consulted, so every invoked
        // operation name runs the same command path.
        String command = (String)params[0];
        String target = (String)params[1];
        String[] parameters = null;
        String[] globalParameters = null;

        // Without a third argument both arrays stay null, and executePluginCommand then finds no
        // delimiter among the global parameters.
        if (params.length > 2) {
            String pstr = (String)params[2];
            // Element 0 holds the command parameters; element 1 holds the globals, which are
            // delimiter and debug plus the added adminport and hostname values.
            String[][] allParameters = PluginUtils.parseParameters(pstr);
            assert(allParameters.length == 2);
            parameters = allParameters[0];
            globalParameters = allParameters[1];
        }

        PluginUtils utils = new PluginUtils();
        // Runs the command in a transaction, polls while it reports PluginRunning, and returns
        // formatted result lines; if it does not complete, a RuntimeMBeanException carrying the
        // output propagates to the JMX caller.
        String[] result = utils.executePluginCommand(command, target,
                                            globalParameters, parameters);
        return result;
    }

    //
    //  Method to return our attributes.  We return Targets (the list of
    //  execute command targets) and NodeName (the name of the node).
    private OpenMBeanAttributeInfo[] getAttributeInfo() {
        // Both attributes are readable, not writable, and not "is" getters; their names must match
        // the strings that getAttribute compares against.
        OpenMBeanAttributeInfo[] info = new OpenMBeanAttributeInfo[2];
        OpenMBeanAttributeInfoSupport targetsAttr = null;
        OpenMBeanAttributeInfoSupport nodeNameAttr = null;

        try {
            targetsAttr = new OpenMBeanAttributeInfoSupport(
                TargetsAttributeName, TargetsAttributeDescription,
                new ArrayType(1, SimpleType.STRING), true, false, false);
            nodeNameAttr = new OpenMBeanAttributeInfoSupport(
                NodeNameAttributeName, NodeNameAttributeDescription,
                SimpleType.STRING, true, false, false);
        } catch (OpenDataException ex) {
            m_logger.log(Level.WARNING, "Failed to build MBean description", ex);
            return null;
        }

        info[0] = targetsAttr;
        info[1] = nodeNameAttr;
        return info;
    }

    //
    //  Explicit method for GetAttribute.
    @Override
    public Object getAttribute(String attribute) {
        AttributeUtils utils = null;
        // Matching is exact and case-sensitive, including the space in "Node Name"; any other name
        // throws RuntimeOperationsException wrapping an IllegalArgumentException.
        if (attribute.equals(TargetsAttributeName)) {
            utils = new AttributeUtils(AttributeUtils.AttributeName.Targets);
        } else if (attribute.equals(NodeNameAttributeName)) {
            utils = new AttributeUtils(AttributeUtils.AttributeName.NodeName);
        } else {
            throw new RuntimeOperationsException(new IllegalArgumentException(
                    "Attribute not found: " + attribute));
        }
        // resultData is read only after execute() has filled it in.
        utils.execute();
        return utils.resultData;
    }

    //
    //  Set an attribute on our MBean.  We don't allow this, so we just
    //  throw a warning in our log complaining about how unsupported the
    //  operation was.
    @Override
    public void setAttribute(Attribute attribute) {
        // The call returns normally, so the JMX client gets no error even though nothing was
        // changed.
        m_logger.warning("Illegal request to set attribute ["+
                            attribute+"] received.");
    }

    //
    //  Set multiple attributes on our MBean.  Also not supported; log an
    //  error and return.
    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        m_logger.warning("Illegal request to set attributes ["+
                                attributes+"] received.");
        // No attributes are ever set; null is returned instead of a list.
        return null;
    }

    //
    //  Method to execute an array of GetAttribute requests.
    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList result = new AttributeList();
        // Unknown names are skipped rather than raising an error, so the list can be shorter than
        // the request: asking for {"Targets", "Foo"} yields a single Attribute for Targets.
        for (String name: attributes) {
            if (!TargetsAttributeName.equals(name) && !NodeNameAttributeName.equals(name)) {
                continue;
            }
            Object value = getAttribute(name);
            result.add(new Attribute(name, value));
        }
        return result;
    }
}
