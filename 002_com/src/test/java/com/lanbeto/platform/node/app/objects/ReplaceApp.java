/*
 * Commits one Item and two Gadgets that share it, then calls the main of TypeReplacement
 * reflectively with this program's arguments. Finally it prints the Gadget and Item counts to show
 * which types kept their objects.
 */
package com.lanbeto.platform.node.app.objects;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.node.app.Item;

/**
 * A node holding objects runs the type replacement tool's main with its arguments
 * (name[:version]); the named types lose their objects, other types keep theirs.
 */
public class ReplaceApp
{
    public static void main(String[] args) throws Throwable
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                Item pen = new Item("pen", 4);
                new Gadget("dial", 3, pen);
                new Gadget("knob", 1, pen);
            }
        }.execute();
        // Found by name, and setAccessible is called before the invoke.
        Method main = Class.forName("com.lanbeto.platform.TypeReplacement").getMethod("main", String[].class);
        main.setAccessible(true);
        try
        {
            // The cast to Object passes args as one String[] argument instead of spreading it as
            // the varargs array.
            main.invoke(null, (Object) args);
        }
        catch (InvocationTargetException e)
        {
            // Unwrapping rethrows the tool's own exception, which main's "throws Throwable"
            // allows.
            throw e.getCause();
        }
        new Transaction()
        {
            @Override
            protected void run()
            {
                System.out.println("gadgets " + ManagedObject.cardinality(Gadget.class)
                                   + " items " + ManagedObject.cardinality(Item.class));
            }
        }.execute();
    }
}
