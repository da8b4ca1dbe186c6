// Stand-in for the native engine: node-side remote class loading (docs/engine.md). At node start it
// brings up the platform's request waiter when the admin server stand-in gave the node the address
// of its relay (-Dstandin.resourceService=127.0.0.1:<port>); ktvmadmin.RequestUtils.requestResource(s)
// then asks that relay, after the requesting transaction commits, on a thread of its own, and hands
// the answer to the CompletionNotifier in a transaction.
package standin.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

final class Remote
{
    private static final String SERVICE = "standin.resourceService";
    private static final String SEPARATOR = "|^v^|";

    /** ResponseSuccess and ResponseFailed, looked up once when the notifier is created */
    private static volatile Object[] s_codes;

    private Remote()
    {
    }

    static void register()
    {
        Dispatcher.on("ktvmnotifier/LifeCycle", "createNotifier", (s, a) ->
        {
            // what the callbacks need is resolved now, while no class load is waiting on a request
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            Class.forName("com.lanbeto.platform.ktvmadmin.RequestUtils", true, loader);
            // CompletionNotifier.getDirectory builds a StringBuilder: the platform loader resolves it now
            Class.forName("java.lang.StringBuilder", false, loader);
            s_codes = Class.forName("com.lanbeto.platform.ktvmadmin.ResponseCode", true, loader).getEnumConstants();
            return null;
        });
        Dispatcher.on("ktvmadmin/RequestUtils", "requestResource", (s, a) -> ask("getResource", a));
        Dispatcher.on("ktvmadmin/RequestUtils", "requestResources", (s, a) -> ask("getResources", a));
    }

    /** At node start: the request waiter, when there is a relay; returns once it waits for requests */
    static void start() throws Exception
    {
        if (System.getProperty(SERVICE) == null)
        {
            return;
        }
        Class<?> waiter = Class.forName("com.lanbeto.platform.ktvmnotifier.RequestWaiter", true,
                                        ClassLoader.getSystemClassLoader());
        Field ready = Boot.field(waiter, "m_completionQueue");
        for (int i = 0; i < 1000 && ready.get(null) == null; i++)
        {
            Thread.sleep(10);
        }
    }

    private static Object ask(String type, Object[] a)
    {
        Store.current().triggers.add(new Request(type, (String) a[0], a[1]));
        return null;
    }

    /** One request; the transaction's commit starts it (Store calls uponCommit on its triggers) */
    static final class Request
    {
        private final String m_type;
        private final String m_name;
        private final Object m_notifier;

        Request(String type, String name, Object notifier)
        {
            m_type = type;
            m_name = name;
            m_notifier = notifier;
        }

        void uponCommit()
        {
            Thread t = new Thread(this::complete, "standin-resource-request");
            t.setDaemon(true);
            t.start();
        }

        void uponAbort()
        {
        }

        private void complete()
        {
            String[] files = relay();
            try
            {
                Method m = Reflect.method(m_notifier.getClass(), "requestComplete",
                                          s_codes[0].getClass(), String.class, String[].class);
                Store.begin("requestComplete", Store.SERIALIZABLE);
                try
                {
                    MethodHandles.lookup().unreflect(m).invoke(m_notifier, s_codes[files == null ? 1 : 0], m_name,
                                                               files == null ? new String[0] : files);
                }
                catch (Throwable e)
                {
                    Store.abort();
                    throw e;
                }
                Store.commit();
            }
            catch (Throwable e)
            {
                System.err.println("requestComplete for [" + m_name + "] failed: " + e);
            }
        }

        /** @return the node-local paths of the files the client sent, or null when it had none */
        private String[] relay()
        {
            String[] address = System.getProperty(SERVICE).split(":");
            try (Socket socket = new Socket(address[0], Integer.parseInt(address[1])))
            {
                OutputStream out = socket.getOutputStream();
                String jvm = System.getProperty("com.lanbeto.platform.jvm.name");
                out.write((jvm + SEPARATOR + m_type + SEPARATOR + m_name + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                                                                        StandardCharsets.UTF_8)).readLine();
                // found|^v^|<path>|^v^|<path>... or failed|^v^|<reason>
                String[] fields = reply == null ? new String[] {"failed", "no reply"} : reply.split(Pattern.quote(SEPARATOR));
                if (!fields[0].equals("found"))
                {
                    Boot.trace("DEBUG", null, 0, m_type + " " + m_name + ": " + String.join(" ", fields));
                    return null;
                }
                return Arrays.copyOfRange(fields, 1, fields.length);
            }
            catch (IOException | RuntimeException e)
            {
                Boot.trace("WARNING", null, 0, m_type + " " + m_name + " not relayed: " + e);
                return null;
            }
        }
    }
}
