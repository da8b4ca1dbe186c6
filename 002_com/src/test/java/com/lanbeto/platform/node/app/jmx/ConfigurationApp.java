package com.lanbeto.platform.node.app.jmx;


import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import com.lanbeto.test.management.Client;

/**
 * A configuration file goes through the Configuration MBean (test.management.Client's
 * Configuration: load, activate, export, deactivate, remove), the kind's notifier (config.Recorder)
 * seeing each step; then the MBean's own load of a text, display (with history) and clearhistory
 * (its optional fourth parameter named first).
 */
public class ConfigurationApp
{
    public static void main(String[] args) throws Exception
    {
        Client.Configuration config = new Client("test", "test").new Configuration(RulesApp.greeting("1"));
        config.load();
        System.out.println(config.getType() + " " + config.getName() + " " + config.getVersion() + " " + config.getState());
        config.activate();
        System.out.println(config.getState() + " " + String.join("|", config.export()));
        config.deactivate();
        config.remove();

        try (JMXConnector c = Jmx.connect("test", "test"))
        {
            MBeanServerConnection s = c.getMBeanServerConnection();
            Jmx.invoke(s, "Configuration", "load", "type=greeting\nname=hello\nversion=2");
            for (String row : (String[]) Jmx.invoke(s, "Configuration", "display", "greeting"))
            {
                System.out.println(row.substring(0, row.lastIndexOf('\t')));
            }
            for (String row : (String[]) Jmx.invoke(s, "Configuration", "display", "greeting", "hello", "1", true))
            {
                System.out.println(row.substring(row.indexOf('\t') + 1));
            }
            for (MBeanOperationInfo o : s.getMBeanInfo(Jmx.name("Configuration")).getOperations())
            {
                if (o.getName().equals("clearhistory"))
                {
                    System.out.print(o.getSignature()[3].getName() + ": ");
                }
            }
            System.out.println(String.join("|", (String[]) Jmx.invoke(s, "Configuration", "clearhistory", "greeting")));
        }
    }
}
