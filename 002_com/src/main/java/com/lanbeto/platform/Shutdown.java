package com.lanbeto.platform;

import java.lang.reflect.Method;

/**
 * Class {@code Shutdown} provides functionality for shutting down
 * the JVM.
 * <p>
 * Any call to {@code exit} results in an orderly shutdown of
 * the JVM.
 * <p>
 * <STRONG>Warning!</STRONG>
 * <BR>
 * Accessing any logical or cache objects after calling {@code exit}
 * method may result in undefined behavior.
 */
public class Shutdown {

    /**
     * Runs the JVM's registered application hooks first, then the platform class loader's
     * shutdown, on a thread renamed "shutdown".
     */
    private static void callShutdownHooks() throws Throwable {
        Thread.currentThread().setName("shutdown");

        try {
            Class <?> klass = getApplicationShutdownClass("java.lang.ApplicationShutdownHooks");
            Method method = getShutdownMethod(klass, "runHooks");
            // Both targets are non-public, so access must be forced before invoke.
            method.setAccessible(true);
            method.invoke(null);

            klass = getApplicationShutdownClass("com.lanbeto.platform.classloader.ClassLoader");
            method = getShutdownMethod(klass, "shutdown");
            method.setAccessible(true);
            method.invoke(null);
        } 
        catch (Exception ex) {
            // Extract the target exception of the method invocation  - we are only interested in that
            Throwable cause = ex.getCause();
            // An InvocationTargetException carries the hook's own throwable as its cause, and that
            // is rethrown unchanged. Lookup failures from the helpers below have no cause and are
            // wrapped.
            if (cause != null) {
                throw cause;
            } else {
                throw new RuntimeException ("Unknown exception running shutdown hooks", ex);
            }
        }
    }

    /**
     * Both classes are resolved through the system class loader.
     */
    private static Class<?> getApplicationShutdownClass(String className) {
        ClassLoader classLoader = ClassLoader.getSystemClassLoader();
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException("class " + className + " not found");
        }

    }
    private static Method getShutdownMethod(Class<?> appShutdownClass, String methodName) {
        try {
            return appShutdownClass.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException("run method not found");
        }
    }


    /**
     * Calls {@code exit(status)} method.
     *
     * @param runtime
     *          Runtime object; not used
     *
     * @param status
     *          An {@code int} value representing exit status.
     *
     */
    public static final void exit(Runtime runtime,
                                     int status) {
        // The runtime argument is ignored.
        exit(status);
    }

    /**
     * Orderly shutdown of the JVM.
     *
     * @param status
     *          An {@code int} value representing exit status.
     *
     */
    public static final native void exit(int status);
}
