// Stand-in for the native engine: how it reaches the project's classes, the way JNI does
// (AllocObject without a constructor, methods looked up by name whatever their access).
package standin.engine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class Reflect
{
    private static Object s_unsafe;
    private static Method s_allocate;

    private Reflect()
    {
    }

    static synchronized Object allocate(Class<?> c) throws ReflectiveOperationException
    {
        if (s_allocate == null)
        {
            Class<?> u = Class.forName("sun.misc.Unsafe");
            Field f = u.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            s_unsafe = f.get(null);
            s_allocate = u.getMethod("allocateInstance", Class.class);
        }
        return s_allocate.invoke(s_unsafe, c);
    }

    /** The named method of the class or its ancestors, whatever its access. */
    static Method method(Class<?> c, String name, Class<?>... params) throws NoSuchMethodException
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            try
            {
                Method m = k.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            }
            catch (NoSuchMethodException e)
            {
                // try the parent
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    static boolean implementsName(Class<?> c, String interfaceName)
    {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
        {
            for (Class<?> i : k.getInterfaces())
            {
                if (i.getName().equals(interfaceName) || implementsName(i, interfaceName))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
