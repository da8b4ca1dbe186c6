// Stand-in for the native engine: calls on managed objects (one-way and two-way method
// invocations with AnyBuffer arguments), Any references re-attached to objects, and the type
// replacement natives (removeInstances, versionAudit).
package standin.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class ObjectCalls
{
    /** One-way calls run one at a time, in order, on a worker that ends when none is queued. */
    private static final ExecutorService ONE_WAY = new ThreadPoolExecutor(0, 1, 100, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<>(), r -> new Thread(r, "one-way calls"));

    private ObjectCalls()
    {
    }

    static void register()
    {
        Dispatcher.on("Any", "_attachObject", (s, a) -> attach(ByteBuffer.wrap(Dispatcher.r(a, 0))));
        Dispatcher.on("NativeRuntime", "sendTwoWay sendPinnedTwoWay", (s, a) ->
        {
            Call c = new Call(a);
            Class<?> any = Class.forName("com.lanbeto.platform.Any", true, ClassLoader.getSystemClassLoader());
            Object result = c.run();
            return result == null ? any.getConstructor().newInstance()
                : any.getConstructor(Object.class).newInstance(result);
        });
        Dispatcher.on("NativeRuntime", "sendOneWay", (s, a) ->
        {
            Call c = new Call(a);
            if (Store.isActive())
            {
                Store.current().triggers.add(c);
            }
            else
            {
                c.uponCommit();
            }
            return null;
        });
        Dispatcher.on("typereplacement/TypeReplacementUtil", "removeInstances", (s, a) ->
        {
            for (Store.Obj o : Store.extent((String) a[0]))
            {
                Store.delete(o.ref);
            }
            return null;
        });
        Dispatcher.on("typereplacement/TypeReplacementUtil", "versionAudit", (s, a) ->
        {
            Boot.Type t = Boot.TYPES.get((String) a[0]);
            if (t == null)
            {
                throw new IllegalStateException("version audit: no managed type " + a[0]);
            }
            if (!String.valueOf(a[1]).equals(t.version))
            {
                throw new IllegalStateException("version audit: type " + a[0] + " has serialVersionUID "
                                                + (t.version == null ? "Not Set" : t.version) + ", not " + a[1]);
            }
            return null;
        });
    }

    /** A handle of the object a reference names; null for the all-zero (null) reference or a deleted object. */
    private static Object attach(ByteBuffer b)
    {
        byte[] ref = new byte[Store.REF_SIZE];
        b.get(ref);
        Store.Obj o = Store.OBJECTS.get(Store.oid(ref));
        return o == null || o.deleted ? null : Store.handle(o);
    }

    /** An invocation of operation (domain, op type) on an object: the method's body and its decoded arguments. */
    private static final class Call
    {
        private final Object m_target;
        private final Method m_impl;
        private final Object[] m_args;

        Call(Object[] a) throws Throwable
        {
            Store.Obj o = Store.obj(Dispatcher.r(a, 0));
            m_target = Store.handle(o);
            m_impl = impl(m_target.getClass(), (Integer) a[2]);
            Method array = Reflect.method(a[3].getClass(), "array");
            ByteBuffer b = ByteBuffer.wrap((byte[]) array.invoke(a[3])).order(ByteOrder.nativeOrder());
            Class<?>[] types = m_impl.getParameterTypes();
            m_args = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                m_args[i] = decode(types[i], b, true);
            }
        }

        Object run() throws Throwable
        {
            try
            {
                return m_impl.invoke(m_target, m_args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }

        /** After the sending transaction commits: the call runs in a new transaction of its own. */
        void uponCommit()
        {
            ONE_WAY.execute(() ->
            {
                try
                {
                    Store.begin("one-way " + m_impl.getName(), Store.SERIALIZABLE);
                    try
                    {
                        run();
                    }
                    catch (Throwable t)
                    {
                        Store.abort();
                        throw t;
                    }
                    Store.commit();
                }
                catch (Throwable t)
                {
                    System.err.print("Exception in one-way call " + m_impl.getName() + ": ");
                    t.printStackTrace();
                }
            });
        }

        void uponAbort()
        {
            // the call is never sent
        }
    }

    /** The body ($<name>Impl) of the operation with the op type id, in the class or its ancestors. */
    private static Method impl(Class<?> c, int opTypeId) throws ReflectiveOperationException
    {
        Method getType = Class.forName("com.lanbeto.platform.typedescriptor.TypeDescriptor")
            .getMethod("getType", String.class);
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            Object td = getType.invoke(null, k.getName());
            for (Object md : td == null ? new Object[0] : (Object[]) Boot.call(td, "getMethodList"))
            {
                if ((Integer) Boot.get(md, "m_opTypeId") == opTypeId)
                {
                    String desc = (String) Boot.get(md, "m_signature");
                    for (Method m : k.getDeclaredMethods())
                    {
                        if (m.getName().equals("$" + Boot.get(md, "m_name") + "Impl")
                            && desc.equals(org.objectweb.asm.Type.getMethodDescriptor(m)))
                        {
                            m.setAccessible(true);
                            return m;
                        }
                    }
                }
            }
        }
        throw new NoSuchMethodException("no operation " + opTypeId + " on " + c.getName());
    }

    /**
     * Reads one value of the declared type as AnyBuffer wrote it: primitives raw (char as int),
     * strings as a length and UTF-8, dates as milliseconds, enums as an int, managed objects as a
     * 24-byte reference, arrays as a count and their elements; a boxed parameter, or any other
     * object, as a serialized stream behind a header (length, type id, domain id).
     */
    private static Object decode(Class<?> c, ByteBuffer b, boolean parameter) throws Exception
    {
        Class<?> p = c.isPrimitive() || parameter ? c : unbox(c);
        if (p == boolean.class)
        {
            return b.get() != 0;
        }
        if (p == byte.class)
        {
            return b.get();
        }
        if (p == char.class)
        {
            return (char) b.getInt();
        }
        if (p == short.class)
        {
            return b.getShort();
        }
        if (p == int.class)
        {
            return b.getInt();
        }
        if (p == float.class)
        {
            return b.getFloat();
        }
        if (p == long.class)
        {
            return b.getLong();
        }
        if (p == double.class)
        {
            return b.getDouble();
        }
        if (c == String.class)
        {
            byte[] s = new byte[(int) b.getLong()];
            b.get(s);
            return new String(s, StandardCharsets.UTF_8);
        }
        if (c == Date.class)
        {
            return new Date(b.getLong());
        }
        if (c.isEnum())
        {
            // the stand-in's enum values are their ordinals
            return c.getEnumConstants()[b.getInt()];
        }
        if (c == Object.class || Reflect.implementsName(c, "com.lanbeto.platform.ManagedMarker"))
        {
            return attach(b);
        }
        if (c.isArray())
        {
            Object a = Array.newInstance(c.getComponentType(), (int) b.getLong());
            for (int i = 0; i < Array.getLength(a); i++)
            {
                Array.set(a, i, decode(c.getComponentType(), b, false));
            }
            return a;
        }
        byte[] s = new byte[(int) b.getLong()];
        b.getInt();
        b.getInt();
        b.get(s);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(s))
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass d) throws IOException, ClassNotFoundException
            {
                return Class.forName(d.getName(), false, ClassLoader.getSystemClassLoader());
            }
        })
        {
            return in.readObject();
        }
    }

    private static Class<?> unbox(Class<?> c)
    {
        for (Class<?> p : new Class<?>[] {boolean.class, byte.class, char.class, short.class, int.class, float.class,
            long.class, double.class})
        {
            if (Array.get(Array.newInstance(p, 1), 0).getClass() == c)
            {
                return p;
            }
        }
        return c;
    }
}
