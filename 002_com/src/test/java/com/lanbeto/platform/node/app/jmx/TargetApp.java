/*
 * Registers Stock in a transaction, then runs its commands two ways and checks the Management
 * MBean's attributes. Through test.management.Client it runs show, add, show with min and help as
 * user test. Through PluginService it runs show and help inside a transaction, with the report
 * bytes read through an OutParameter. The calls share Stock's static counts, so each output
 * depends on the adds that came before.
 */
package com.lanbeto.platform.node.app.jmx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.management.Target;
import com.lanbeto.platform.swbuiltin.AdminReportDecoder;
import com.lanbeto.platform.swbuiltin.EngineServices;
import com.lanbeto.platform.switchadmin.PluginService;
import com.lanbeto.test.management.Client;

/**
 * A Java admin target registered on the node runs its commands through the management
 * MBean (test.management.Client.runCommand) as the user logged in, and PluginService.executeCommand;
 * the MBean's attributes name the targets and the node.
 */
public class TargetApp
{
    public static void main(String[] args) throws Exception
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                // Must be registered before the client can run any of its commands.
                Target.register(Stock.class);
            }
        }.execute();
        Client client = new Client("test", "test");
        // No parameters, so min defaults to 0: bolt 5 and nut 2.
        System.out.println(Arrays.toString(client.runCommand("show", "stock", null)));
        // nut goes from 2 to 6; the result row names the principal, test.
        String[] added = client.runCommand("add", "stock", new HashMap<>(Map.of("item", "nut", "count", "4")));
        System.out.print(Arrays.toString(added));
        System.out.println(Arrays.toString(client.runCommand("show", "stock", new HashMap<>(Map.of("min", "3")))));
        System.out.println(String.join("|", client.runCommand("help", "stock", null)));
        client.tearDown();
        new Transaction()
        {
            @Override
            protected void run()
            {
                PluginService ps = new PluginService();
                OutParameter<byte[]> out = new OutParameter<>();
                // Parameters go as a name/value array. With min 6 only nut 6 is listed, since bolt
                // 5 falls below. The report bytes are decoded and newlines shown as "|".
                System.out.print(ps.executeCommand("stock", "show", new String[] {"min", "6"}, null, null, out) + " "
                                 + new AdminReportDecoder().decodeToString(out.getValue()).replace('\n', '|'));
                // The same OutParameter is reused for the help text, and only its first line is
                // printed.
                System.out.println(ps.getCommandHelp("stock", "show", out) + " "
                                   + new String(out.getValue()).split("\n")[0]);
            }
        }.execute();

        try (JMXConnector c = Jmx.connect("test", "test"))
        {
            MBeanServerConnection s = c.getMBeanServerConnection();
            System.out.println(Arrays.toString((String[]) s.getAttribute(Jmx.name("Management"), "Targets")));
            // Prints true when the MBean's "Node Name" attribute equals the engine's node name.
            System.out.println(s.getAttribute(Jmx.name("Management"), "Node Name").equals(EngineServices.getNodeName()));
        }
    }
}
