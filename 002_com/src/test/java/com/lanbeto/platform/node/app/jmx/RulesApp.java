/*
 * Prints how the agent refuses each kind of bad request, in sequence and each from its own
 * failure. It covers three logins, target registrations in one transaction, five client commands,
 * a configuration activate that a notifier vetoes, and the show command under two access tables.
 * Failures are printed through Jmx.reason so only the innermost message shows. Stock is registered
 * here before the commands that use it, and the access table is written before each show attempt.
 * greeting is shared with ConfigurationApp and registers a Recorder on the greeting kind on every
 * call.
 */
package com.lanbeto.platform.node.app.jmx;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.management.Command;
import com.lanbeto.platform.management.ManagementTarget;
import com.lanbeto.platform.management.Target;
import com.lanbeto.platform.management.TargetError;
import com.lanbeto.platform.node.app.config.Recorder;
import com.lanbeto.platform.switchconfig.GroupKind;
import com.lanbeto.platform.switchconfig.Notifier;
import com.lanbeto.test.management.Client;
import com.lanbeto.test.management.CommandFailed;

/**
 * What the agent refuses: logins outside the user table, targets that fail the audit, commands of
 * unknown targets or with bad parameters, a configuration step a notifier vetoes, and commands an
 * access table refuses: a target it has no rule for (the audit), a principal it does not list.
 */
public class RulesApp
{
    /** A command with an unannotated primitive parameter. */
    @ManagementTarget(name = "bad")
    public static class Bad extends Target
    {
        @Command
        public void go(int n)
        {
        }
    }

    public static void main(String[] args) throws Exception
    {
        // A wrong password, a user not in the table, and no credentials at all. Only
        // SecurityException is caught, so any other connection failure ends the program.
        for (String[] login : new String[][] {{"test", "wrong"}, {"nobody", "test"}, {null, null}})
        {
            try (JMXConnector c = Jmx.connect(login[0], login[1]))
            {
                System.out.println(login[0] + " logged in");
            }
            catch (SecurityException e)
            {
                System.out.println(login[0] + " refused: " + e.getMessage());
            }
        }

        new Transaction()
        {
            @Override
            protected void run()
            {
                // RulesApp itself is not a Target subclass with @ManagementTarget. Each
                // TargetError is printed and the loop goes on to the next class.
                for (Class<?> c : new Class<?>[] {Stock.class, Bad.class, RulesApp.class})
                {
                    try
                    {
                        Target.register(c);
                        System.out.println(c.getSimpleName() + " registered");
                    }
                    catch (TargetError e)
                    {
                        System.out.println(e.getMessage());
                    }
                }
            }
        }.execute();

        Client client = new Client("test", "test");
        // An unknown target, an unknown command, a missing required item, a count that is not a
        // number, and a count of -1 that reaches Stock.add's positive check.
        String[][] commands = {{"show", "nowhere"}, {"sell", "stock"}, {"add", "stock", "count", "1"},
                               {"add", "stock", "item", "nut", "count", "two"},
                               {"add", "stock", "item", "nut", "count", "-1"}};
        for (String[] c : commands)
        {
            Map<String, String> p = new HashMap<>();
            // Elements from index 2 on are read as name/value pairs, so
            // {"add","stock","count","1"} gives {count=1}.
            for (int i = 2; i < c.length; i += 2)
            {
                p.put(c[i], c[i + 1]);
            }
            try
            {
                // A fresh HashMap is passed for each command.
                client.runCommand(c[0], c[1], new HashMap<>(p));
                System.out.println(c[0] + " ran");
            }
            catch (CommandFailed e)
            {
                // Only the first line of the innermost message is kept.
                System.out.println(c[0] + " " + c[1] + ": " + Jmx.reason(e).split("\n")[0]);
            }
        }

        // the kind's notifier vetoes the audit of a version named "audit": it stays loaded, inactive
        Client.Configuration config = client.new Configuration(greeting("audit"));
        config.load();
        try
        {
            config.activate();
        }
        catch (CommandFailed e)
        {
            System.out.println("activate: " + Jmx.reason(e));
        }
        System.out.println(config.getState());

        // The system property "standin.access" points at this table. It is written before each
        // show attempt.
        File table = File.createTempFile("access", ".properties");
        table.deleteOnExit();
        System.setProperty("standin.access", table.getPath());
        String s = Stock.class.getName();
        // The first pass uses an empty table. The second lists rules for the Stock class and for
        // its add and show commands, with show naming a principal other than test. The output is
        // cut at " User ".
        for (String rules : new String[] {"", s + "=kssl:test\n" + s + ".add=kssl:test\n" + s + ".show=kssl:x\n"})
        {
            Files.writeString(table.toPath(), rules);
            try
            {
                client.runCommand("show", "stock", null);
            }
            catch (CommandFailed e)
            {
                System.out.println("show stock: " + Jmx.reason(e).split(" User ")[0]);
            }
        }
        // Closes the client; the access table and greeting files are removed at JVM exit.
        client.tearDown();
    }

    /** A greeting configuration file of this version; the kind greeting gets a config.Recorder first. */
    static URL greeting(String version) throws Exception
    {
        // Registers a new Recorder on the greeting kind in its own transaction before the file
        // exists, so every call adds another registration.
        new Transaction()
        {
            @Override
            protected void run()
            {
                new GroupKind("greeting").registerNotifier(new InOutParameter<Notifier>(new Recorder()));
            }
        }.execute();
        File f = File.createTempFile("greeting", ".conf");
        f.deleteOnExit();
        // Spaces around "=" are part of the file, e.g. "version = audit" for the vetoed version.
        Files.writeString(f.toPath(), "type = greeting\nname = hello\nversion = " + version + "\n");
        return f.toURI().toURL();
    }
}
