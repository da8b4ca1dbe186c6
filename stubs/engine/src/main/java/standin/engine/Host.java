// Stand-in for the native engine: the host's main inside the node JVM. Does what the engine does
// at node start (load components, load Metadii, run the application's main through MainWrapper)
// and at shutdown (Shutdown's hooks, then exit with the application's status).
package standin.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Host
{
    private static final AtomicBoolean STOPPING = new AtomicBoolean();

    private Host()
    {
    }

    /** Arguments: the application's main class (or jar), then its arguments. */
    public static void main(String[] args)
    {
        int status = 0;
        Security.start();
        try
        {
            Remote.start();
            call("com.lanbeto.platform.component.Manager", "loadComponents", new Class<?>[0]);
            // the engine's Metadii: its static block makes the engine's callback (key ByEngine)
            Class.forName("com.lanbeto.platform.Metadii", true, ClassLoader.getSystemClassLoader());
            call("com.lanbeto.platform.MainWrapper", "invokeMain", new Class<?>[] {String.class, String[].class},
                 args[0], Arrays.copyOfRange(args, 1, args.length));
        }
        catch (Throwable t)
        {
            System.err.print("Exception in thread \"main\" ");
            t.printStackTrace();
            status = 1;
        }
        exit(status);
    }

    static boolean isStopping()
    {
        return STOPPING.get();
    }

    /** Runs the shutdown hooks once, then ends the JVM with the status. */
    static Object exit(int status)
    {
        if (!STOPPING.compareAndSet(false, true))
        {
            // shutdown is already under way: like System.exit, wait for it to end the JVM
            while (true)
            {
                try
                {
                    Thread.sleep(Long.MAX_VALUE);
                }
                catch (InterruptedException e)
                {
                    // keep waiting
                }
            }
        }
        try
        {
            call("com.lanbeto.platform.Shutdown", "callShutdownHooks", new Class<?>[0]);
        }
        catch (Throwable t)
        {
            System.err.print("Exception in shutdown hooks: ");
            t.printStackTrace();
        }
        System.out.flush();
        System.err.flush();
        Runtime.getRuntime().halt(status);
        return null;
    }

    private static void call(String className, String method, Class<?>[] types, Object... args) throws Throwable
    {
        Class<?> c = Class.forName(className, true, ClassLoader.getSystemClassLoader());
        Method m = c.getDeclaredMethod(method, types);
        m.setAccessible(true);
        try
        {
            m.invoke(null, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
