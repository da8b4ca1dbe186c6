package com.lanbeto.platform.management;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.switchadmin.JavaCommandFactory;
import com.lanbeto.platform.switchadmin.OperationFailed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * The Factory class implements logic for creating Target instances.
 */
class Factory extends JavaCommandFactory
{
    /**
     * Only the name is kept; the class is looked up again on every create and audit.
     */
    private String className;

    Factory(Class<?> targetClass, String name)
    {
        super(name);
        className = targetClass.getName();
    }

    /**
     * Builds a new instance of the configured class. That class must be a Target and must have a
     * no-argument constructor, which may have any access level.
     */
    protected Target createCommand(String targetName, String commandName) throws OperationFailed
    {
        Class<?> targetClass = null;
        Target target = null;

        try
        {
            targetClass = Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            String message = "ClassNotFoundException in Factory::createCommand " +
                    "for class " + className;
            Logger logger = Logger.getLogger("");
            logger.warning(message);
            throw new OperationFailed(message);
        }

        try
        {
            // custom admin targets must have a default constructor
            Constructor<?> c = targetClass.getDeclaredConstructor();
            c.setAccessible(true); // override access restrictions
            // If the class is not a Target, the cast fails, and the general handler below reports
            // it as an Exception.
            target = (Target) c.newInstance();
        }
        catch (InvocationTargetException ex)
        {
            // most likely, the target has thrown an exception. Propagate the exception
            // to the caller.
            Throwable t = ex.getCause();
            OperationFailed of = new OperationFailed();
            of.reason = "InvocationTargetException: ";

            // When there is no cause, the wrapper's own message is reported instead of a stack
            // trace.
            if (t != null)
            {
                // Create a string representation of the complete stack backtrace at the point
                // of the exception.
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                t.printStackTrace(printWriter);

                of.reason += stringWriter.toString();
            }
            else
            {
                of.reason += ex.getMessage();
            }
            throw of;
        }
        catch (Exception ex)
        {
            // most likely, the target has thrown an exception. Propagate the exception
            // to the caller.
            OperationFailed of = new OperationFailed();
            of.reason = "Exception: " + ex.getMessage();
            throw of;
        }

        return target;
    }

    /**
     * The admin report is deleted before the target that refers to it.
     */
    protected void deleteCommand(InOutParameter<com.lanbeto.platform.switchadmin.Command> command)
    {
        Target target = (Target) command.getValue();

        // if the target is registered in the administrative report namespace, then
        // delete it before deleting the target itself.
        if (target.adminReport != null)
        {
            ManagedObject.delete(target.adminReport);
        }

        ManagedObject.delete(target);
    }

    /**
     * A class-level rule (empty operation name) is required and fails the audit at once. Missing
     * rules for annotated methods are collected so that all of them are reported in one failure.
     */
    protected void audit() throws OperationFailed
    {
        Class<?> targetClass = null;
        String message = null;
        boolean ok = false;
        int failcount = 0;
        StringBuilder errors;
        String opname;

        assert (className != null);

        // first, make sure that the target has access control rules defined for
        // each of the operations that it exposes.
        try
        {
            targetClass = Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            message = "ClassNotFoundException in Factory::audit() " +
                    "for class [" + className + "]";
            Logger logger = Logger.getLogger("");
            logger.warning(message);

            throw new OperationFailed(message);
        }

        // first, look for an access control rule defined for the target.
        ok = hasAccessControl(className, "");
        if (!ok)
        {
            message = "Administrative target [" + name + "] implemented by class [" + className +
                    "] does not have any access control rules defined.";
            Logger logger = Logger.getLogger("");
            logger.warning(message);

            OperationFailed ex = new OperationFailed(message);
            ex.reason = message;

            throw ex;
        }

        // accumulate error messages for each operation error in the same place.
        errors = new StringBuilder();

        // getDeclaredMethods excludes inherited methods, so only annotated methods declared on
        // this class are checked.
        for (Method m : targetClass.getDeclaredMethods())
        {
            // do not check synthetic methods.
            if (m.isSynthetic())
            {
                continue;
            }

            // process only those operations that have the Command annotation.
            if (m.getAnnotation(Command.class) == null)
            {
                continue;
            }

            // this is a custom operation that has been identified by the annotation
            opname = className + "." + m.getName();

            // validate that the operation has an access control rule defined, using
            // the declared method name.
            ok = hasAccessControl(className, m.getName());
            if (!ok)
            {
                // an access control rule has not been defined for one of the operations.
                // since all operations on this target must be controlled, the installation
                // fails.
                message = "Administrative operation [" + opname + "] for target [" +
                        name + "] does not have any access control rules defined.";
                Logger logger = Logger.getLogger("");
                logger.warning(message);

                errors.append(message);
                errors.append("\n");

                // increase count of errors found.
                failcount++;
            }
        }

        if (failcount > 0)
        {
            // There is one line per operation that lacks a rule.
            OperationFailed ex = new OperationFailed(errors.toString());
            ex.reason = errors.toString();

            throw ex;
        }
    }
}
