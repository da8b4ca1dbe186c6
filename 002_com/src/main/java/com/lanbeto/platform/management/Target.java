package com.lanbeto.platform.management;

import com.lanbeto.ktvm.transaction.DeadlockError;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.swbuiltin.AdminReport;
import com.lanbeto.platform.switchadmin.CommandStatus;
import com.lanbeto.platform.switchadmin.JavaCommand;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;

public class Target extends JavaCommand
{
    AdminReport adminReport = null;

    private CommandStatus m_commandStatus = CommandStatus.CommandInProgress;

    private long m_columns = 0;

    /**
     * ISO-8859-1 encodes each character as one byte. getBytes replaces characters outside it with
     * '?'.
     */
    private static final Charset ResultsCharset = Charset.forName("ISO-8859-1");

    public static void register(Class<?> targetClass)
      throws TargetError
    {
        // Determine ManagedObject real name for this class.
        String targetName = getTargetName(targetClass);

        // Audit class for invalid parameters.
        audit(targetClass, targetName);

        // audit() has already passed, so an existing target with this name is removed only when
        // the new class is valid.
        Target.unregister(targetName);

        try
        {
            new Factory(targetClass, targetName);
        }
        catch (ObjectNotUniqueError ex)
        {
            // A target by this name already exists; ignore.
        }
    }

    public static void unregister(String targetName)
    {
        com.lanbeto.platform.KeyManager<Factory> keyManager =
            new com.lanbeto.platform.KeyManager<>();

        // Query the Factory for the named one.
        KeyQuery<Factory> keyQuery = keyManager.createKeyQuery(
            Factory.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();

        keyFieldValueList.add("name", targetName);
        keyQuery.defineQuery(keyFieldValueList);
        // The factory is write-locked before it is deleted. null means no target with this name
        // exists.
        Factory factory = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (null != factory)
        {
            ManagedObject.delete(factory);
        }
    }

    protected final void commandComplete()
    {
        byte[] results = null;
        m_commandStatus = CommandStatus.CommandCompleted;

        // The report is deleted once its bytes are read and the field is reset, so setColumnNames
        // may start a new report. With no report, the result is empty.
        if (null != adminReport)
        {
            results = adminReport.getReport();
            ManagedObject.delete(adminReport);
            adminReport = null;
        }
        else
        {
            results = new byte[0];
        }
        update(m_commandStatus, results, "");
    }

    protected final void commandFailed(String reason)
    {
        m_commandStatus = CommandStatus.CommandFailed;
        byte[] results = new byte[0];
        update(m_commandStatus, results, reason);
    }

    protected final void setColumnNames(String[] names)
        throws TargetError
    {
        if (null != adminReport)
        {
            throw new TargetError("setColumnNames" + " called twice");
        }

        if (names.length == 0)
        {
            throw new TargetError("zero column names provided");
        }

        adminReport = new AdminReport();

        adminReport.setHeader(names);
        // The header width fixes how many values every row must have.
        m_columns = names.length;
    }

    protected final void addRow(String[] values)
        throws TargetError
    {
        if (null == adminReport)
        {
            throw new TargetError(
                "addRow" + " called without calling setColumnNames");
        }

        // Example: with 3 columns, a row must have exactly 3 values.
        if (values.length != m_columns)
        {
            throw new TargetError("addRow: number of values (" +
                values.length + ") does not match number of columns (" +
                m_columns + ")");
        }
        adminReport.addRecord(values);
    }

    @Override
    protected final void execute(String[] parameters)
    {
        // See if this is request for help.
        if (commandName.equals("help"))
        {
            help();
            return;
        }

        // Find a matching method in the target.
        Method method = null;
        // Only methods declared by this class are searched. With overloaded commands, only the
        // first match by name is used.
        for (Method m : this.getClass().getDeclaredMethods())
        {
            if (m.getAnnotation(Command.class) != null &&
                m.getName().equals(commandName))
            {
                method = m;
                break;
            }
        }

        // If we didn't find the command then bail.
        if (null == method)
        {
            commandFailed("command '" + commandName + "' not found in target '" +
                targetName + "'");
            return;
        }

        // Check the client's authorization.
        Boolean ok = false;
        // The access key is the fully qualified class name plus the command, for example
        // "pkg.MyTarget.stop". A denial throws instead of calling commandFailed.
        ok = checkAccess(getClass().getName() + "." + commandName);
        if (!ok)
        {
            String msg = "An access violation occurred while attempting to execute command [" +
                         commandName +
                         "] on target [" +
                         targetName +
                         "]. User " +
                         getCurrentPrincipalName() +
                         " does not have execute privileges for this command.";

            throw new SecurityException(msg);
        }

        // Get other information about the method
        Annotation[][] all = method.getParameterAnnotations();
        Class<?>[] pt = method.getParameterTypes();

        // Convert the parameter string pairs to arg vector
        Object[] args = new Object[pt.length];

        // Build a Map against our parameters
        HashMap<String, String> paramap = new HashMap<>();
        int pi = 0;
        // parameters alternate name and value, so an odd length throws
        // ArrayIndexOutOfBoundsException. For a repeated name, the later value wins.
        while (pi < parameters.length)
        {
            paramap.put(parameters[pi++], parameters[pi++]);
        }

        // Check each method parameter against the set of passed parameters and
        // fill in the parameter array.  This will ensure that all required
        // parameters are present and that no extraneous parameters are passed.
        for (int i = 0; i < pt.length; ++i)
        {
            // Find the parameter annotation, if it exists.
            // Only @Parameter needed.
            Parameter pp = null;
            Default defaultValue = null;

            for (Annotation annotation : all[i])
            {
                if (annotation.annotationType() == Parameter.class)
                {
                    pp = (Parameter) annotation;
                }
            }

            // Look for a parameter of that name. If we find it use it; if not
            // check if the value is optional and provide a default value if so.

            String name = pp.name();
            String value = paramap.get(name);
            // A supplied value beats the default. A required parameter with neither fails the
            // command. An optional one with neither is passed as null.
            if (null != value)
            {
                // Remove name/value pair from Map to recognize what has been used.
                paramap.remove(name);
            }
            else if (pp.defaultValue().provided())
            {
                value = pp.defaultValue().value();
            }
            else if (pp.required())
            {
                commandFailed("required parameter " + pp.name() + " missing");
                return;
            }

            Class type = pt[i];
            try
            {
                // An optional parameter without a value or default is passed as null.
                if (value == null)
                {
                    args[i] = null;
                }
                else if (type == String.class)
                {
                    args[i] = value;
                }
                else if (type.isEnum())
                {
                    // The value must exactly match a constant name, case included. Otherwise this
                    // throws IllegalArgumentException, which is caught below.
                    args[i] = Enum.valueOf(type, value);
                }
                else if (type == Boolean.class)
                {
                    // Never fails: "true" in any case gives true, and any other text gives false.
                    args[i] = Boolean.valueOf(value);
                }
                else if (type == Character.class)
                {
                    // Only the first character is used: "abc" gives 'a'. An empty value is illegal.
                    if (value.isEmpty())
                    {
                        throw new IllegalArgumentException("empty value for Character");
                    }
                    args[i] = value.charAt(0);
                }
                else if (type == Integer.class)
                {
                    // Unlike Integer.decode, parseInt takes decimal only.
                    args[i] = Integer.parseInt(value);
                }
                else if (type == Byte.class)
                {
                    args[i] = Byte.parseByte(value);
                }
                else if (type == Short.class)
                {
                    args[i] = Short.parseShort(value);
                }
                else if (type == Long.class)
                {
                    args[i] = Long.parseLong(value);
                }
                else if (type == Float.class)
                {
                    args[i] = Float.parseFloat(value);
                }
                else
                {
                    assert type == Double.class;
                    args[i] = Double.parseDouble(value);
                }
            }
            catch (NumberFormatException ex)
            {
                commandFailed("Invalid numeric format '" + value +
                    "' for parameter '" + name + ": " + ex.getMessage());
                return;
            }
            catch (IllegalArgumentException ex)
            {
                commandFailed("Illegal argument '" + value +
                    "' for parameter '" + name + ": " + ex.getMessage());
                return;
            }
        }

        // If there are any remaining parameters, that means they are not in
        // the method's parameter list.  This happens when the caller is using
        // the wrong parameter names or is passing too many parameters.
        if (!paramap.isEmpty())
        {
            commandFailed("invalid parameter(s): " + paramap.toString());
            return;
        }
        else
        {
            try
            {
                // This allows non-public declared command methods to be invoked.
                method.setAccessible(true);
                method.invoke(this, args);
            }
            catch (InvocationTargetException ex)
            {
                String reason = "InvocationTargetException: ";
                Throwable cause = ex.getCause();
                if (null != cause)
                {
                    if (cause instanceof DeadlockError)
                    {
                        // Let deadlocks get automatically handled by KTM
                        throw (Error)cause;
                    }
                    // reason is the cause's message followed by its full stack trace.
                    reason = cause.getMessage();
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    cause.printStackTrace(printWriter);
                    reason = reason + stringWriter.toString();
                }
                else
                {
                    reason += ex.getMessage();
                }

                // Both failure paths set the abort flag before reporting the failure.
                setAbortFlag();
                commandFailed(reason);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                setAbortFlag();
                commandFailed(ex.getMessage());
            }
        }
    }

    //
    // Returns the current principal name, or null if there is none.
    //
    protected final String getActivePrincipalName()
    {
        String result = getCurrentPrincipalName();
        // An empty principal name is reported as null.
        if ((null == result) || (0 == result.length()))
        {
            result = null;
        }

        return result;
    }

    private static String getTargetName(Class<?> targetClass)
    {
        ManagementTarget adminTarget = targetClass.getAnnotation(ManagementTarget.class);
        if (null == adminTarget)
        {
            throw new TargetError("Missing ManagementTarget annotation on type "
                    + targetClass.getName() + ". ");
        }
        return adminTarget.name();
    }

    private static void audit(Class<?> targetClass, String targetName)
        throws TargetError
    {
        // Problems are collected so that one TargetError lists them all.
        String error = "";
        // for each method in the command ...
        // for each parameter ...
        for (Method m : targetClass.getDeclaredMethods())
        {
            // Check for a Command method. Hidden methods, whose name starts with '$', are left
            // out, as in help.
            if (m.getAnnotation(Command.class) != null && m.getName().charAt(0) != '$')
            {
                Annotation[][] all = m.getParameterAnnotations();
                Class[] pt = m.getParameterTypes();

                // Examine and validate each parameter.
                for (int i = 0; i < pt.length; ++i)
                {
                    Parameter pp = null;
                    Default defaultValue = null;

                    Class<?> type = pt[i];
                    // Accepts the same types execute() converts. Primitives fail: an int parameter
                    // reports "Unsupported parameter type int".
                    if (type != String.class)
                    {
                        if (type.isEnum())
                        {
                            // Supported: Enum
                        }
                        else switch (type.getName())
                        {
                        // various primitive wrappers
                        case "java.lang.Boolean":
                        case "java.lang.Character":
                        case "java.lang.Integer":
                        case "java.lang.Byte":
                        case "java.lang.Short":
                        case "java.lang.Long":
                        case "java.lang.Float":
                        case "java.lang.Double":
                        break;

                        default:
                            error += ("Unsupported parameter type " +
                                    type.getName() + " in method " +
                                    m.getName() + ". ");
                        }
                    }

                    // Check for annotation
                    for (Annotation annotation : all[i])
                    {
                        if (annotation.annotationType() == Parameter.class)
                        {
                            pp = (Parameter) annotation;
                        }
                    }

                    if (null == pp)
                    {
                        error += ("Missing @Parameter annotation on parameter" +
                                " of type " + type.getName() + " in method " +
                                m.getName() + ". ");
                    }
                }
            }
        }

        if (!error.isEmpty())
        {
            throw new TargetError("Admin target " + targetName +
                " failed audit: " + error);
        }
    }

    private void help()
    {
        // for each method in this object ...
        String help = "";

        help += "  valid commands and parameters for target \"";
        help += targetName;
        help += "\":\n\n";

        // Methods whose name starts with '$' are left out of the help.
        for (Method m : this.getClass().getDeclaredMethods())
        {
            // Check for hidden methods.
            if (m.getName().charAt(0) == '$')
            {
                continue;
            }

            // Only @Command methods are listed.
            Command command = m.getAnnotation(Command.class);

            if (command != null)
            {
                help += "  " + m.getName() + " " + targetName + "\n";
                // for each argument check whether it is identified
                // and whether it has a description that should
                // be printed
                Annotation[][] all = m.getParameterAnnotations();
                Class[] pt = m.getParameterTypes();

                for (int i = 0; i < pt.length; ++i)
                {
                    // at this point it must be a parameter
                    Parameter pp = null;
                    Class<?> type = pt[i];

                    // throw in the name plus the type
                    for (Annotation annotation : all[i])
                    {
                        if (annotation.annotationType() == Parameter.class)
                        {
                            pp = (Parameter) annotation;
                        }
                    }

                    // Shows the simple type name: "java.lang.Integer" becomes "java lang Integer",
                    // and the greedy ".* " strips everything up to the last space, leaving
                    // "Integer".
                    String ps = pp.name() + '=' + '<' +
                        type.getName().replace('.', ' ').replaceAll(".* ", "");
                    if (pp.defaultValue().provided())
                    {
                        ps += ", default = " + pp.defaultValue().value();
                    }

                    ps += '>';
                    if (!pp.required())
                    {
                        // Optional parameters appear in brackets, for example "[ count=<Integer,
                        // default = 5> ]".
                        ps = "[ " + ps +" ]";
                    }

                    help += ("\t" + ps + "\n");

                    if (!pp.description().equals(""))
                    {
                        help += ("\t\t" + pp.description() + "\n");
                    }
                    help += "\n";
                }

                if (!command.description().equals(""))
                {
                    help += ("\t" + command.description() + "\n");
                }
                help += "\n";
            }
        }

        ManagementTarget adminTarget = getClass().getAnnotation(ManagementTarget.class);
        if (null != adminTarget)
        {
            help += "\nDescription:\n\n" + adminTarget.description() + "\n";
        }

        // Help completes through update() directly and never touches adminReport.
        update(CommandStatus.CommandCompleted, help.getBytes(ResultsCharset), "");
    }
}
