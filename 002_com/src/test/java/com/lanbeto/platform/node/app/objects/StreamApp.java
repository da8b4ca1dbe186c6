/*
 * Copies a Gadget through its ObjectMismatchTrigger methods. It builds a ManagedObjectStreamClass
 * from Gadget's type descriptor ids, writes the source into a byte buffer with a managed output
 * stream and reads the bytes into a blank Gadget with a managed input stream. It prints the stream
 * class and the copied fields, including whether part is the same Crate object. With any argument,
 * errors then prints the outcome of misuse cases on a fresh output stream.
 */
package com.lanbeto.platform.node.app.objects;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import com.lanbeto.platform.ManagedObjectStreamClass;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.node.app.Crate;
import com.lanbeto.platform.node.app.Item;

/**
 * A managed object's fields cross a version boundary through its ObjectMismatchTrigger and
 * the managed object streams; a managed reference among them, of a subclass of the field's type,
 * re-attaches. The streams are made the way the engine makes them (their constructors are the
 * engine's: reached by reflection).
 */
public class StreamApp
{
    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                try
                {
                    // A Crate held in an Item variable, so Gadget's part field receives a subclass
                    // instance.
                    Item pen = new Crate("pen", 4, 1.5);
                    Gadget from = new Gadget("dial", 3, pen);
                    ManagedObjectStreamClass sc = streamClass(Gadget.class);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ObjectOutputStream out = make("ManagedObjectOutputStream", sc, OutputStream.class, bytes);
                    from.writeObjectToStream(sc, out);
                    // The flush makes sure the buffered stream output is in bytes before
                    // toByteArray is read.
                    out.flush();
                    Gadget to = new Gadget("blank", 0, null);
                    ObjectInputStream in = make("ManagedObjectInputStream", sc, InputStream.class,
                                                new ByteArrayInputStream(bytes.toByteArray()));
                    to.readObjectFromStream(sc, in);
                    System.out.println(sc.getName() + " " + sc.getSerialVersionUID() + " "
                                       + Arrays.toString(sc.getFields()));
                    // part.equals(pen) checks that the read reference resolves to the same managed
                    // object and not to a copy.
                    System.out.println(to.name + " " + to.size + " " + to.part.getCount() + " " + to.part.equals(pen));
                    if (args.length > 0)
                    {
                        errors(sc);
                    }
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }.execute();
    }

    /** Fields put or read under a wrong name or type, and fields written before any were put. */
    private static void errors(ManagedObjectStreamClass sc) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = make("ManagedObjectOutputStream", sc, OutputStream.class, bytes);
        // All cases share out and bytes and run in array order. The first must stay first to call
        // writeFields before anything was put. The second puts a long into the int size, the third
        // puts an unknown name, and the fourth writes an int size and reads it back as a long.
        Runnable[] cases = {
            () -> attempt(() -> out.writeFields()),
            () -> attempt(() -> out.putFields().put("size", 3L)),
            () -> attempt(() -> out.putFields().put("colour", 1)),
            () -> attempt(() ->
            {
                ObjectOutputStream.PutField f = out.putFields();
                f.put("size", 5);
                out.writeFields();
                out.flush();
                // The type argument is explicit because the result is chained straight into
                // readFields, so there is no target to infer T from.
                StreamApp.<ObjectInputStream>make("ManagedObjectInputStream", sc, InputStream.class,
                                                  new ByteArrayInputStream(bytes.toByteArray()))
                    .readFields().get("size", 0L);
            }),
        };
        for (Runnable c : cases)
        {
            c.run();
        }
    }

    private interface Step
    {
        /**
         * Unlike Runnable, Step may throw checked exceptions, so attempt can report every case the
         * same way.
         */
        void run() throws Exception;
    }

    /**
     * Prints "no error" when the step finishes, and otherwise the exception's simple name with its
     * trimmed message. Either way it returns normally, so later cases still run.
     */
    private static void attempt(Step step)
    {
        try
        {
            step.run();
            System.out.println("no error");
        }
        catch (Exception e)
        {
            System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage().trim());
        }
    }

    /**
     * The descriptor is fetched through reflection, its private m_domainId and m_typeId ints are
     * read, and both are passed to ManagedObjectStreamClass's (int, int) constructor.
     */
    static ManagedObjectStreamClass streamClass(Class<?> type) throws Exception
    {
        Class<?> registry = Class.forName("com.lanbeto.platform.typedescriptor.TypeDescriptor");
        Object td = registry.getMethod("getType", String.class).invoke(null, type.getName());
        Constructor<ManagedObjectStreamClass> c = ManagedObjectStreamClass.class.getDeclaredConstructor(int.class,
                                                                                                         int.class);
        c.setAccessible(true);
        return c.newInstance(id(registry, td, "m_domainId"), id(registry, td, "m_typeId"));
    }

    private static int id(Class<?> registry, Object td, String name) throws Exception
    {
        // getDeclaredField finds only fields declared on TypeDescriptor itself.
        Field f = registry.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(td);
    }

    /**
     * T is whatever the caller assigns to. A stream name whose class does not match T fails with
     * ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    static <T> T make(String stream, ManagedObjectStreamClass sc, Class<?> io, Object on) throws Exception
    {
        // For example, "ManagedObjectOutputStream" with OutputStream.class looks up the
        // constructor taking (ManagedObjectStreamClass, OutputStream).
        Constructor<?> c = Class.forName("com.lanbeto.platform." + stream)
            .getDeclaredConstructor(ManagedObjectStreamClass.class, io);
        c.setAccessible(true);
        return (T) c.newInstance(sc, on);
    }
}
