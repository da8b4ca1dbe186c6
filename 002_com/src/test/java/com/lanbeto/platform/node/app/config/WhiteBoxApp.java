/*
 * Inside a single transaction, it resolves each argument to a class-path URL, loads those
 * components together, lists what loaded, and unloads them again.
 */
package com.lanbeto.platform.node.app.config;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.component.WhiteBox;

import java.net.URL;
import java.util.Arrays;

/**
 * Components loaded and unloaded one by one through component.WhiteBox; the arguments name
 * component properties files on the class path.
 */
public class WhiteBoxApp
{
    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                URL[] urls = new URL[args.length];
                for (int i = 0; i < args.length; i++)
                {
                    // getSystemResource returns null for a name that is not found, and that null
                    // goes into the array as it is.
                    urls[i] = ClassLoader.getSystemResource(args[i]);
                }
                try
                {
                    // The opaque manager object returned here is what both the listing call and
                    // the unload call need.
                    Object manager = WhiteBox.loadComponents(urls);
                    System.out.println("loaded " + Arrays.toString(WhiteBox.loadedComponentsList(manager)));
                    WhiteBox.unloadComponent(manager);
                }
                catch (Exception e)
                {
                    // Any Exception from the load, list or unload calls is caught and only its
                    // message is printed. The transaction itself still ends normally.
                    System.out.println("failed " + e.getMessage());
                }
            }
        }.execute();
    }
}
