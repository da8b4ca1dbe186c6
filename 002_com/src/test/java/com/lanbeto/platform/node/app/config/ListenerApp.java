/*
 * The main method runs a fixed script, each step in its own transaction through ConfigApp.run. It
 * creates a Listener, loads versions 1, 2 and bad of group main, removes version 2, deletes the
 * listener and then loads version 3. The one-element array carries the listener from the first
 * step to the delete step, since a lambda cannot assign a captured local. Each callback prints its
 * event, and loaded also adds one Greeting, so activated can report how many configurations the
 * version holds.
 */
package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.componentservice.ConfigLoader;
import com.lanbeto.platform.componentservice.Status;
import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.ConfigurationListener;
import com.lanbeto.platform.switchconfig.Version;

import java.util.List;

/**
 * A ConfigurationListener follows the versions of its kind; it refuses to let a version named
 * "bad" replace the active one, and hears nothing once deleted.
 */
public class ListenerApp
{
    /** Prints what it is told. */
    public static class Listener extends ConfigurationListener
    {
        public Listener()
        {
            super("greeting");
        }

        @Override
        public void loaded(Version version, List<Config> additions)
        {
            System.out.println("loaded " + version.versionId);
            // The Greeting added here is what getConfigs().length counts when the version is
            // activated.
            additions.add(new Greeting("hi " + version.versionId));
        }

        @Override
        public void activated(Version version)
        {
            System.out.println("activated " + version.versionId + " " + version.getConfigs().length);
        }

        @Override
        public void deactivated(Version version)
        {
            System.out.println("deactivated " + version.versionId);
        }

        @Override
        public void removed(Version version)
        {
            System.out.println("removed " + version.versionId);
        }

        @Override
        public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
        {
            // Only the incoming version is checked; the outgoing one is ignored.
            if (activating.versionId.equals("bad"))
            {
                // When this throws, the replacement is refused, and load prints Fail with the
                // error text.
                throw new ConfigurationException("bad is refused");
            }
        }
    }

    public static void main(String[] args)
    {
        Listener[] listener = new Listener[1];
        ConfigApp.run(() -> listener[0] = new Listener());
        ConfigApp.run(() -> load("1"));
        ConfigApp.run(() -> load("2"));
        ConfigApp.run(() -> load("bad"));
        // Prints the Status directly, and the error out parameter is created here and never read.
        ConfigApp.run(() -> System.out.println(ConfigLoader.deactivateAndRemove("g.conf", "greeting", "main", "2",
                                                                       new OutParameter<String>())));
        // The listener is deleted before version 3 loads, so what the last load prints shows
        // whether a deleted listener still hears events.
        ConfigApp.run(() -> ManagedObject.delete(listener[0]));
        ConfigApp.run(() -> load("3"));
    }

    private static void load(String version)
    {
        OutParameter<String> error = new OutParameter<String>();
        // The file name, kind and group stay the same for every call; only the version text
        // changes.
        Status s = ConfigLoader.loadAndActivate("g.conf", "type=greeting\nname=main\nversion=" + version,
            new OutParameter<String>(), new OutParameter<String>(), new OutParameter<String>(), error);
        System.out.println(s + (s == Status.Fail ? " " + error.getValue() : ""));
    }
}
