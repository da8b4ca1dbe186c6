/*
 * A managed type with a name, a size and a managed Item reference that moves its fields through
 * ObjectMismatchTrigger. Writing puts each field by name into the stream's PutField, and reading
 * takes them back from GetField. StreamApp drives both methods directly through the engine's
 * managed streams, and ReplaceApp creates instances before replacing types.
 */
package com.lanbeto.platform.node.app.objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.lanbeto.platform.ManagedObjectStreamClass;
import com.lanbeto.platform.ObjectMismatchTrigger;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.node.app.Item;

@Managed
public class Gadget implements ObjectMismatchTrigger
{
    private static final long serialVersionUID = 7L;

    String name;
    int size;
    Item part;

    public Gadget(String name, int size, Item part)
    {
        this.name = name;
        this.size = size;
        this.part = part;
    }

    @Override
    public void writeObjectToStream(ManagedObjectStreamClass streamClz, ObjectOutputStream outStream) throws IOException
    {
        // The field names given to put must match those the stream class expects. StreamApp shows
        // the errors raised for a wrong name or a wrong type.
        ObjectOutputStream.PutField f = outStream.putFields();
        f.put("name", name);
        f.put("size", size);
        f.put("part", part);
        outStream.writeFields();
    }

    @Override
    public void readObjectFromStream(ManagedObjectStreamClass streamClz, ObjectInputStream inStream) throws IOException
    {
        try
        {
            // The defaults passed to get are null for name, 0 for size and null for part.
            ObjectInputStream.GetField f = inStream.readFields();
            name = (String) f.get("name", null);
            size = f.get("size", 0);
            part = (Item) f.get("part", null);
        }
        catch (ClassNotFoundException e)
        {
            // readFields can throw ClassNotFoundException, but the trigger method declares only
            // IOException, so it is wrapped.
            throw new IOException(e);
        }
    }
}
