/*
 * Static helpers shared by the JMX test programs: connect opens a client connection to the local
 * registry, name builds an ObjectName in DOMAIN from a type, invoke calls an operation by deriving
 * its signature from the arguments, and reason reduces a failure chain to its innermost message.
 */
package com.lanbeto.platform.node.app.jmx;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A JMX client of the node's own agent over loopback, as a management console would connect:
 * the registry port is the one the agent published in com.lanbeto.management.jmxregistryport.
 */
final class Jmx
{
    static final String DOMAIN = "com.lanbeto.platform.management";

    private Jmx()
    {
    }

    /**
     * When user is null no credentials are put in the environment, so the connection is tried
     * without a login; password is only sent with a user.
     */
    static JMXConnector connect(String user, String password) throws Exception
    {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:"
            + System.getProperty("com.lanbeto.management.jmxregistryport") + "/jmxrmi");
        Map<String, Object> env = new HashMap<>();
        if (user != null)
        {
            env.put(JMXConnector.CREDENTIALS, new String[] {user, password});
        }
        return JMXConnectorFactory.connect(url, env);
    }

    static ObjectName name(String type) throws Exception
    {
        // Builds DOMAIN:type=<type>, for example type "Events" gives
        // com.lanbeto.platform.management:type=Events.
        return new ObjectName(DOMAIN, "type", type);
    }

    /**
     * The signature is the runtime class names of the arguments, so true is sent as
     * java.lang.Boolean and "x" as java.lang.String. A null argument is declared as String.
     */
    static Object invoke(MBeanServerConnection c, String type, String operation, Object... args) throws Exception
    {
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++)
        {
            signature[i] = args[i] == null ? String.class.getName() : args[i].getClass().getName();
        }
        return c.invoke(name(type), operation, args, signature);
    }

    /** The innermost message of a failure. */
    static String reason(Throwable t)
    {
        // Follows getCause to the end of the chain; the result is that last Throwable's message,
        // which may be null.
        while (t.getCause() != null)
        {
            t = t.getCause();
        }
        return t.getMessage();
    }
}
