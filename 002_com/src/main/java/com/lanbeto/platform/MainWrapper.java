package com.lanbeto.platform;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A wrapper for the JVM main() method.
 * <p>
 * It registers a class file transformer (ManagedClassTransformer) and calls
 * the main() method.
 *
 */
class MainWrapper {

    /**
     * Shared bean that counts live and daemon threads while shutdown waits for the application to
     * finish.
     */
    private static ThreadMXBean threadMXBean =
        ManagementFactory.getThreadMXBean();

    /**
     * The instrumentation instance passed to premain.
     */
    private static Instrumentation m_inst;

    /** This method gets called before the main method and allows us to
     * transform various classes, such as the ManagedClasses. */
    public static void premain(String agentArgs, Instrumentation inst) {
        m_inst = inst;
        // The transformer must be registered before application classes load, which is why this is
        // done in premain and not in invokeMain.
        inst.addTransformer(new ManagedClassTransformer());
    }

    /** Run the application's main method. */
    public static void invokeMain(String mainClassName,
                                  String[] args) throws Throwable {
        Exception exception = null;
        // The thread is named "main" so that filterThread excludes it when application threads are
        // counted.
        Thread.currentThread().setName("main");

        Method mainMethod = getMainMethod(mainClassName);
        // Lets a public main declared in a non-public class be invoked from this package.
        mainMethod.setAccessible(true);

        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

        try {
            // Exceptions from main arrive wrapped in InvocationTargetException. They are held so
            // that tracing and the wait for other threads still happen.
            mainMethod.invoke(null, new Object[] { args });
        } catch (Exception ex) {
            exception = ex;
        }

        returnFromMain(exception);
    }

    private static void returnFromMain (Exception ex) throws Throwable {
        if (ex != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String stackTrace = sw.toString();
            Throwable cause = ex.getCause();
            // A ThreadDeath cause means main was stopped by the JVM shutdown, so it is traced as a
            // shutdown rather than as an application failure.
            if (cause != null && cause instanceof ThreadDeath) {
                _traceShutdownInfo (
                    "Main exited: JVM shutting down, no further transactions " +
                    "allowed.");
            } else {
                _traceShutdownInfo ("Main exited with exception:\n" +
                                    stackTrace);
            }
        } else {
            _traceShutdownInfo ("Main exited normally.");
        }

        // If there are no detectable non-daemon threads, return or throw
        // the main exception immediately. Otherwise wait for them to
        // finish before returning.

        if (!applicationThreadsExist ()) {
            if (ex == null) {
                // We'll return normally if it appears that all non-daemon
                // Java threads exited, and there is no exception from main.
                //
                return;
            } else {
                // Otherwise, we make sure the JVM shuts down with an error.
                //
                Throwable cause = ex.getCause();
                if (cause != null)
                    // The exception was wrapped by the invocation target
                    // exception; so, retrieve the original exception.
                    throw cause;
                else {
                    // With no cause, the failure came from the reflective call itself, for example
                    // an IllegalArgumentException, and not from the application.
                    throw new RuntimeException("Unknown exception in main", ex);
                }
            }
        }

        _traceShutdownInfo ("Waiting for non-daemon threads to exit.");

        // Wait for the non-daemon threads to go away.  Wake up from time to
        // time to check.  A dump of the threads is done once, initially.

        boolean dumpThreads = true;
        // The loop ends only when no unfiltered non-daemon thread remains, so one thread that
        // never exits keeps this method from returning.
        while (applicationThreadsExist ()) {
            if (dumpThreads) {
                dumpNonDaemonThreads ();
                dumpThreads = false;
            }

            // If we get interrupted, we just wake up early.
            try {
                Thread.sleep (2 * 1000);
            } catch (InterruptedException e) {
            }
        }
            _traceShutdownInfo ("Non-daemon threads have exited.");


        // main's exception is raised only after the other threads finish. It is wrapped here,
        // unlike the early path, which rethrows the cause.
        if (ex != null) {
            throw new RuntimeException (
                "Non-daemon threads have exited. RuntimeException thrown " +
                "because main exited earlier due to an exception.", ex);
        }
    }

    /** Filter out threads which are not user created. */
    private static boolean filterThread (String name) {
        // Matching is by name only, so an application thread given one of these names is ignored
        // as well.
        if (name.startsWith ("RMI Reaper"))
            return true;
        if (name.startsWith ("runtime "))
            return true;
        if (name.equals ("main"))
            return true;

        return false;
    }

    private static boolean applicationThreadsExist () {
        int threadCount = threadMXBean.getThreadCount ();
        int daemonCount = threadMXBean.getDaemonThreadCount ();
        assert threadCount > 0;
        // Reclassify our special threads as daemons.
        //
        if (threadCount > daemonCount) {
            long[] ids = threadMXBean.getAllThreadIds ();
            for (ThreadInfo threadInfo : threadMXBean.getThreadInfo (ids)) {
                // getThreadInfo returns null for a thread that ended after the ids were taken.
                if (threadInfo == null)
                    continue;
                if (filterThread (threadInfo.getThreadName ()))
                    threadCount--;
            }
        }

        return threadCount > daemonCount;
    }

    private static void dumpNonDaemonThreads () {
        // Each listed thread appears as its name followed by one tab-indented frame per line.
        // Nothing is traced if every thread is daemon or filtered.
        String threadDump = "";
        Map <Thread,StackTraceElement[]> threadStacks =
            Thread.getAllStackTraces ();
        for (Thread thread : threadStacks.keySet ()) {
            // This uses the same name filter as applicationThreadsExist, so the dump lists the
            // threads the wait loop is waiting for.
            if (thread == null || thread.isDaemon () ||
                filterThread (thread.getName ())) {
                continue; // This is a daemon thread or we can ignore it.
            }
            threadDump += thread.getName ();
            for (StackTraceElement stackElement : threadStacks.get (thread)) {
                threadDump += "\n\t";
                threadDump += stackElement;
            }
            threadDump += "\n";
        }
        if (!threadDump.equals ("")) {
            _traceShutdownInfo ("Non-daemon threads:\n" + threadDump);
        }
    }

    private static Method getMainMethod (String mainClassName) {
        // A name ending in ".jar" is treated as a jar file whose manifest gives the main class;
        // anything else is taken as a class name.
        if (mainClassName.endsWith (".jar")) {
            mainClassName = getMainClassNameFromJar (mainClassName);
        }
        return getMainMethodFromClass (mainClassName);
    }

    // Given the name of a .jar file, return the name of the main class. The
    // Main-Class attribute of the file's META-INF manifest is used.
    //
    private static String getMainClassNameFromJar (String jarName) {
        String jarFilePath = jarName;
        File file = new File (jarName);
        // Only a bare file name is looked up under com.lanbeto.application.class.path. When that
        // property is unset, the name is opened as given.
        if (file.getParent () == null) {
            String appClassPath = 
                System.getProperty("com.lanbeto.application.class.path");
            if (appClassPath != null) {
                jarFilePath = appClassPath + "/" + jarName;
            }
        }

        JarFile jarFile;
        try {
            jarFile = new JarFile (jarFilePath);
        } catch (IOException ex) {
            throw new RuntimeException (
                "open of jar file " + jarFilePath + " failed: " + ex);
        }

        Manifest manifest;
        try {
            manifest = jarFile.getManifest ();
        } catch (IOException ex) {
            throw new RuntimeException ("reading manifest of " + jarName +
                                        " failed: " + ex);
        } finally {
            try {
                jarFile.close ();
            } catch (IOException ex) {
            }
        }
        // getManifest returns null when the jar has no manifest, so that case is reported
        // separately from a read failure.
        if (manifest == null)
            throw new RuntimeException ("reading manifest of " + jarName +
                                        " failed: no manifest found");

        Attributes mainAttributes = manifest.getMainAttributes ();
        if (mainAttributes == null)
            throw new RuntimeException ("reading manifest of " + jarName +
                                        " failed: no main attributes found");

        String mainClassName = mainAttributes.getValue ("Main-Class");
        // An empty Main-Class value is treated the same as a missing one.
        if (mainClassName == null || mainClassName.equals (""))
            throw new RuntimeException ("reading manifest of " + jarName +
                                        " failed: Main-Class attribute " +
                                        "not found");

        return mainClassName;
    }

    private static Method getMainMethodFromClass (String className) {
        Class <?> mainClass;
        try {
            // Class.forName initializes the class, so its static initializers run here, before
            // main is invoked.
            mainClass = Class.forName (className);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException ("class " + className +
                                        " not found");
        }

        Method mainMethod;
        try {
            // getMethod finds only a public main(String[]), including an inherited one.
            mainMethod = mainClass.getMethod ("main", String[].class);
        } catch (NoSuchMethodException ex) {
            throw new RuntimeException ("method " + className +
                                        ".main not found");
        }

        // main must be static because it is invoked with a null target.
        if (!Modifier.isStatic (mainMethod.getModifiers ()))
            throw new RuntimeException ("method " + className +
                                        ".main is not marked static");
        return mainMethod;
    }

    private static String stackTrace () {
        String stackTrace = "";
        StackTraceElement[] stackElements =
            Thread.currentThread ().getStackTrace ();
        for (StackTraceElement stackElement : stackElements) {
            stackTrace += "\t";
            stackTrace += stackElement;
            stackTrace += "\n";
        }
        return stackTrace;
    }

     // Trace exit or throw information during shutdown to help
     // diagnose failures.
     //
     private static native void _traceShutdownInfo (String message);
}
