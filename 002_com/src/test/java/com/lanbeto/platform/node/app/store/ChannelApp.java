/*
 * One transaction registers the delegates: two Port endpoints in group ports, a Feed in service
 * group market, a Link session, and a Watch subscribed to "com.lanbeto.io.channel". After that
 * transaction, a management Client runs one admin command per row of commands and prints each
 * reply array or failure text. A CommandFailed does not stop the loop, but any other exception
 * leaves main before tearDown.
 */
package com.lanbeto.platform.node.app.store;

import static com.lanbeto.platform.node.app.store.Run.tx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.lanbeto.io.channel.administration.EndpointDelegate;
import com.lanbeto.io.channel.administration.EndpointDelegateGroup;
import com.lanbeto.io.channel.administration.ServiceDelegate;
import com.lanbeto.io.channel.administration.ServiceDelegateGroup;
import com.lanbeto.io.channel.administration.SessionDelegate;
import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.event.Event;
import com.lanbeto.platform.event.Result;
import com.lanbeto.platform.event.Service;
import com.lanbeto.platform.event.Subscriber;
import com.lanbeto.platform.switchadmin.PluginResult;
import com.lanbeto.test.management.Client;
import com.lanbeto.test.management.CommandFailed;

/** Endpoint, service and session delegates, administered through the node's admin targets. */
public class ChannelApp
{
    /**
     * Start and stop succeed without setting the message. display ignores the filter and returns
     * one line: the service name followed by "up".
     */
    static class Feed extends ServiceDelegate
    {
        Feed(String name)
        {
            super(name);
        }

        @Override
        public PluginResult start(OutParameter<String> message)
        {
            return PluginResult.PluginOk;
        }

        @Override
        public PluginResult stop(OutParameter<String> message)
        {
            return PluginResult.PluginOk;
        }

        @Override
        public String[] display(String filter)
        {
            return new String[] {name + " up"};
        }
    }

    /** An endpoint that prints the commands it gets; a busy one vetoes lock. */
    static class Port extends EndpointDelegate
    {
        Port(String name)
        {
            super(name, "quotes");
        }

        /**
         * Every command method below goes through here. It logs the command and endpoint name and
         * sets the message to "in use" even on success. Only lock on the endpoint named busy
         * fails, so lock on idle succeeds, and so does every other command on busy.
         */
        private PluginResult call(String command, OutParameter<String> message)
        {
            System.out.println(command + " " + name);
            message.setValue("in use");
            return command.equals("lock") && name.equals("busy") ? PluginResult.PluginFailed : PluginResult.PluginOk;
        }

        public PluginResult start(OutParameter<String> m)
        {
            return call("start", m);
        }

        public PluginResult stop(OutParameter<String> m)
        {
            return call("stop", m);
        }

        public PluginResult lock(OutParameter<String> m)
        {
            return call("lock", m);
        }

        public PluginResult unlock(OutParameter<String> m)
        {
            return call("unlock", m);
        }

        /**
         * level and point are ignored, and the command goes through call like the rest.
         */
        public PluginResult enableTrace(int level, String point, OutParameter<String> m)
        {
            return call("enableTrace", m);
        }

        public PluginResult disableTrace(String point, OutParameter<String> m)
        {
            return call("disableTrace", m);
        }

        public String[] display(String filter)
        {
            return new String[] {name};
        }

        public PluginResult clearStatistics(OutParameter<String> m)
        {
            return call("clearStatistics", m);
        }
    }

    /**
     * Passes "busy" as the second constructor argument, the same text the display session command
     * later sends as endpoint. display reports the session name with "open".
     */
    static class Link extends SessionDelegate
    {
        Link(String name)
        {
            super(name, "busy");
        }

        public PluginResult start(OutParameter<String> m)
        {
            return PluginResult.PluginOk;
        }

        public PluginResult stop(OutParameter<String> m)
        {
            return PluginResult.PluginOk;
        }

        public String[] display()
        {
            return new String[] {sessionName + " open"};
        }

        public PluginResult clearStatistics(OutParameter<String> m)
        {
            return PluginResult.PluginOk;
        }
    }

    /**
     * Prints the event's parameters on one line, separated by spaces, and always answers Pass.
     */
    static class Watch extends Subscriber
    {
        @Override
        public Result onEvent(Event event)
        {
            System.out.println("event " + String.join(" ", event.parameters));
            return Result.Pass;
        }
    }

    public static void main(String[] args) throws Exception
    {
        tx(() ->
        {
            EndpointDelegateGroup ports = new EndpointDelegateGroup("ports");
            // The names busy and idle decide which endpoint vetoes lock in call.
            ports.addEndpoint(new InOutParameter<>(new Port("busy")));
            ports.addEndpoint(new InOutParameter<>(new Port("idle")));
            new ServiceDelegateGroup("market").addService(new InOutParameter<>(new Feed("quotes")));
            new Link("s1");
            new Service().subscribe("com.lanbeto.io.channel", new Watch());
        });
        Client client = new Client("test", "test");
        // Each row holds a command, a target, then one parameter name and its value. The last row
        // names an endpoint, gone, that no delegate here has.
        String[][] commands = {{"start", "endpoint", "group", "ports"}, {"lock", "endpoint", "name", "busy"},
                               {"display", "service", "group", "market"}, {"display", "session", "endpoint", "busy"},
                               {"stop", "endpoint", "name", "gone"}};
        for (String[] c : commands)
        {
            try
            {
                // Map.of gives an immutable map, and the HashMap copy passed on is mutable.
                System.out.println(Arrays.toString(client.runCommand(c[0], c[1], new HashMap<>(Map.of(c[2], c[3])))));
            }
            catch (CommandFailed e)
            {
                // The greedy pattern removes everything up to the last "Exception: " on a line;
                // for example, "a.RuntimeException: b.IllegalStateException: in use" becomes "in
                // use".
                System.out.println(c[0] + " failed: " + e.getMessage().replaceAll(".*Exception: ", ""));
            }
        }
        client.tearDown();
    }
}
