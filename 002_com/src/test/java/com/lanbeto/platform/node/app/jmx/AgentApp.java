package com.lanbeto.platform.node.app.jmx;

import java.util.TreeSet;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * The system component started the node's JMX agent; a user of the node's user table logs in
 * and finds the three management MBeans.
 */
public class AgentApp
{
    public static void main(String[] args) throws Exception
    {
        try (JMXConnector c = Jmx.connect("test", "test"))
        {
            TreeSet<String> types = new TreeSet<>();
            for (ObjectName n : c.getMBeanServerConnection().queryNames(new ObjectName(Jmx.DOMAIN + ":*"), null))
            {
                types.add(n.getKeyProperty("type"));
            }
            System.out.println("test logged in: " + types);
        }
    }
}
