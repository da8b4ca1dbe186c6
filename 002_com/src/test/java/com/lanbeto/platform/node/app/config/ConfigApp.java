/*
 * The main method first registers a Recorder for the "greeting" kind in one transaction, and then
 * runs each argument as its own transaction, in argument order. The registration has to come
 * first, because the load and remove steps only reach the Recorder once it is registered. The
 * static s_veto is written by main between transactions and read by Recorder during callbacks. The
 * static s_notifier keeps the registered Recorder so that a later drop step can delete it. Every
 * step goes through run, which ListenerApp also reuses.
 */
package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.componentservice.ConfigLoader;
import com.lanbeto.platform.componentservice.Status;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.Group;
import com.lanbeto.platform.switchconfig.GroupKind;
import com.lanbeto.platform.switchconfig.Notifier;
import com.lanbeto.platform.switchconfig.Version;

/**
 * A notifier registered for a configuration kind sees loads, replaces and removals; each
 * argument is a step: load:VERSION, remove:VERSION, veto:AUDIT (vetoed from then on), text:PROPERTIES,
 * drop (deletes the notifier), keyed (the active versions the ByGroupState key finds), show (the group's
 * versions and configurations).
 */
public class ConfigApp
{
    /**
     * Compared by Recorder with each callback name. The callback names are fixed and non-empty, so
     * the empty default vetoes nothing, and a "veto:" step with no value restores that state.
     */
    static String s_veto = "";
    /**
     * Kept so the drop step can delete the same object that was registered.
     */
    static Notifier s_notifier;

    public static void main(String[] args)
    {
        run(() ->
        {
            GroupKind kind = new GroupKind("greeting");
            s_notifier = new Recorder();
            kind.registerNotifier(new InOutParameter<Notifier>(s_notifier));
        });
        for (String step : args)
        {
            // Keeps everything after the first colon, so load:2 gives "2" and a value may itself
            // contain colons. For a step without a colon, indexOf returns -1 and value is the
            // whole step, which those branches do not use.
            String value = step.substring(step.indexOf(':') + 1);
            // The prefixes are tested in this order. Show and any step that is not recognised fall
            // through to the final else and print the groups.
            if (step.startsWith("veto:"))
            {
                // Set outside any transaction, it stays in force for every later step until the
                // next veto step.
                s_veto = value;
            }
            else if (step.startsWith("load:"))
            {
                // Builds a three-line properties text, so load:2 loads type greeting, name hello,
                // version 2.
                load("type=greeting\nname=hello\nversion=" + value);
            }
            else if (step.startsWith("text:"))
            {
                // Semicolons stand in for newlines, so text:type=greeting;name=hello;version=3
                // becomes a three-line text.
                load(value.replace(';', '\n'));
            }
            else if (step.startsWith("remove:"))
            {
                run(() ->
                {
                    OutParameter<String> error = new OutParameter<String>();
                    // Removes version value of group hello in kind greeting, for the file
                    // hello.conf. The error text is printed only when the status is Fail.
                    Status s = ConfigLoader.deactivateAndRemove("hello.conf", "greeting", "hello", value, error);
                    System.out.println(s + (s == Status.Fail ? " " + error.getValue() : ""));
                });
            }
            else if (step.equals("keyed"))
            {
                run(ConfigApp::keyed);
            }
            else if (step.equals("drop"))
            {
                run(() -> ManagedObject.delete(s_notifier));
            }
            else
            {
                run(ConfigApp::show);
            }
        }
    }

    private static void load(String text)
    {
        run(() ->
        {
            OutParameter<String> type = new OutParameter<String>();
            OutParameter<String> name = new OutParameter<String>();
            OutParameter<String> version = new OutParameter<String>();
            OutParameter<String> error = new OutParameter<String>();
            // The out parameters are filled by the loader. Type, name and version are printed on
            // Pass, and the error is printed otherwise.
            Status s = ConfigLoader.loadAndActivate("hello.conf", text, type, name, version, error);
            System.out.println(s + (s == Status.Pass ? " " + type.getValue() + " " + name.getValue() + " "
                + version.getValue() : " " + error.getValue()));
        });
    }

    private static void show()
    {
        // Walks every GroupKind in the extent, not only greeting, so kinds registered elsewhere,
        // such as by Part, are listed too.
        for (GroupKind kind : ManagedObject.extent(GroupKind.class))
        {
            for (Group group : kind.getNames())
            {
                Version active = group.getActiveVersion();
                StringBuilder s = new StringBuilder(group.toString() + " of " + group.getType() + " active "
                    + (active == null ? "none" : active.versionId + " " + active.state) + ":");
                for (Version v : group.getVersions())
                {
                    s.append(" ").append(v.versionId).append(" ").append(v.getName());
                    for (Config c : v.getConfigs())
                    {
                        // Assumes every configuration is a Greeting, as Recorder.load and
                        // ListenerApp's listener supply. Any other class throws
                        // ClassCastException.
                        Greeting g = (Greeting) c;
                        s.append(" [").append(g.text).append(" ").append(g.getType()).append(" ")
                         .append(g.getVersion().versionId).append("]");
                    }
                }
                System.out.println(s);
            }
        }
    }

    private static void keyed()
    {
        // Looks up, through the ByGroupState key, the versions whose kind, group and state match
        // the three fields below, that is the Active versions of greeting::hello.
        KeyQuery<Version> q = new KeyManager<Version>().createKeyQuery(Version.class, "ByGroupState");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("groupKindId", "greeting");
        values.add("groupId", "hello");
        values.add("state", Version.State.Active);
        q.defineQuery(values);
        String s = "keyed active";
        // The results are read with LockMode.NOLOCK.
        for (Version v : q.getResults(LockMode.NOLOCK))
        {
            s += " " + v.versionId;
        }
        System.out.println(s);
    }

    /** Runs the body in a transaction of its own. */
    static void run(Runnable body)
    {
        // Each call opens a separate transaction, so a step that fails or is vetoed does not undo
        // earlier steps.
        new Transaction()
        {
            @Override
            protected void run()
            {
                body.run();
            }
        }.execute();
    }
}
