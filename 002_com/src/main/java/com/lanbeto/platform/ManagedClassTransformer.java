/*
 * Rewrites loaded classes so that their java.lang.reflect.Field get and set calls go through
 * static substitutes in this class. The substitutes read and write managed objects by field name
 * through NativeRuntime, and use plain reflection for every other object. transform first runs a
 * byte search for the Field class name over the raw class file, and returns null (no change) when
 * the name is absent or the class is excluded. Otherwise it parses the class with the ASM tree
 * API, swaps each matching INVOKEVIRTUAL for an INVOKESTATIC with the same operand layout, and
 * serialises the class again only if something changed. The search table, the exclusion list and
 * both flags are assigned only in the constructor, so transform reads no other state that changes.
 */
package com.lanbeto.platform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/*
 * The modified Class file is written to a file "transformed/<className>.class" if the value of
 * system property "com.lanbeto.platform.debugClasses" is "true".
 *
 */
public class ManagedClassTransformer implements ClassFileTransformer
{
    /**
     * Internal, slash-separated name of Field as it appears both in call-instruction owners and in
     * the class file's constant pool; the byte search and the owner check in transform both
     * compare against it.
     */
    final String FieldClass = "java/lang/reflect/Field";

    /**
     * Bytes searched for in each raw class file; names in the constant pool use modified UTF-8,
     * which is byte-for-byte the same as UTF-8 for this ASCII text.
     */
    final byte[] m_fieldPattern;
    /**
     * KMP failure table for m_fieldPattern, built once so that findField scans each class file in
     * a single pass without backing up.
     */
    final int[] m_fieldFailure;

    boolean m_debugClasses;
    /**
     * Cached once at construction; when false, traceMsgDebug returns without building a stack
     * trace.
     */
    boolean m_traceDebugFilter;

    /**
     * Property listing class-name prefixes never to rewrite, separated by File.pathSeparator;
     * entries may use dots or slashes.
     */
    final String NoTransformClasses = "com.lanbeto.platform.noManagedObjectReflection";
    private String[] m_noTransformList;

    final String DebugClasses = "com.lanbeto.platform.debugClasses";

    /**
     * Owner of every inserted INVOKESTATIC; it has to match this class's real internal name, and
     * the descriptors in replaceField have to match the substitutes' signatures, or rewritten code
     * fails to link when it runs.
     */
    final String ThisClass = "com/lanbeto/platform/ManagedClassTransformer";

    ManagedClassTransformer()
    {
        // Read first because the traceMsgDebug calls later in this constructor depend on it.
        m_traceDebugFilter = com.lanbeto.platform.classloader.ClassLoader.isDebugTraceEnabled();

        try
        {
            m_fieldPattern = FieldClass.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new RuntimeException(ex);
        }
        // For "java/lang/reflect/Field" every entry is 0, since 'j' occurs only at index 0, so a
        // mismatch always restarts the match from the start of the pattern.
        m_fieldFailure = computeFailure(m_fieldPattern);

        String debugClasses = System.getProperty(DebugClasses, "false");
        // Only the exact lowercase "true" turns this on; "TRUE" or "yes" leave it off.
        m_debugClasses = debugClasses.equals("true");

        if (m_debugClasses)
            traceMsgDebug("Modified classes will be written to the 'transformed' directory for the node.");

        String propValue = System.getProperty(NoTransformClasses);
        if ((propValue != null) && (propValue.length() != 0))
        {
            // Dots become slashes to match the names transform receives; on Unix
            // "com.acme.a:com.acme.b" becomes ["com/acme/a", "com/acme/b"].
            m_noTransformList = propValue.replace('.', '/').split(File.pathSeparator);
            for (String s : m_noTransformList)
            {
                // A leading or doubled separator yields an empty entry, which as a prefix would
                // match every class, so construction fails instead; String.split already drops
                // trailing empty strings.
                if (s.length() == 0)
                {
                    String err = "Found empty value in system value " + NoTransformClasses;
                    traceMsgWarning(err);
                    throw new RuntimeException(err);
                }

                traceMsgDebug("Will not transform [" + s + "].");
            }
        }
        else
        {
            m_noTransformList = null;
        }
    }

    /*
     * @see java.lang.instrument.ClassFileTransformer#transform(java.lang.ClassLoader, java.lang.String, java.lang.Class, java.security.ProtectionDomain, byte[])
     */
    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            java.lang.Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) throws IllegalClassFormatException
    {
        // Cheap pre-filter: a method reference owned by Field needs this name in the constant
        // pool, so classes lacking the bytes are left unchanged without ASM parsing.
        if (!findField(classfileBuffer))
            return null;

        // Checked after the byte search, so the prefix loop runs only for classes that might need
        // rewriting.
        if (skipTransform(className))
        {
            traceMsgDebug("Transform ignored for class: " + className);
            return null;
        }

        traceMsgDebug("Transform called for class: " + className);

        ClassReader cr = new ClassReader(classfileBuffer);
        ClassNode cn = new ClassNode();
        // Flags of 0 keep the existing stack map frames, which stay valid because each replacement
        // leaves the stack types unchanged.
        cr.accept(cn, 0);

        boolean transformed = false;

        for (Object mobj : cn.methods.toArray())
        {
            MethodNode m = (MethodNode)mobj;

            InsnList ilist = m.instructions;
            // next is taken before any replacement, because ilist.set swaps ihandle out of the
            // list and the walk must go on from the node after it.
            for (AbstractInsnNode ihandle = ilist.getFirst(); ihandle != null; )
            {
                AbstractInsnNode next = ihandle.getNext();
                assert ilist.contains(ihandle);

                // Field's accessors are instance methods, so compiled code calls them with
                // INVOKEVIRTUAL; other opcodes are not looked at.
                if (ihandle.getOpcode() == Opcodes.INVOKEVIRTUAL)
                {
                    MethodInsnNode method = (MethodInsnNode)ihandle;

                    if (method.owner.equals(FieldClass))
                    {
                        // Classes defined by the bootstrap loader (null loader) keep their Field
                        // calls; the call is only logged.
                        if (loader == null)
                        {
                            traceMsgDebug("NULL loader: " + className + "#" + m.name + ", Method: " + method.name);
                        }
                        else
                        {
                            // replaceField returns false for Field methods outside the get/set
                            // family, such as getName or getType, which stay virtual calls.
                            if (replaceField(method, ilist, ihandle))
                                transformed = true;
                        }
                    }
                }

                ihandle = next;
            }
        }

        if (transformed)
        {
            traceMsgDebug("transformed class: " + className);
            traceMsgDebug("class loader = " + loader + ", this class loader = " + getClass().getClassLoader());

            // COMPUTE_MAXS recalculates max stack and locals but not frames; no frames are needed
            // since the operand shapes are unchanged.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cn.accept(cw);

            if (m_debugClasses)
            {
                // Path is relative to the working directory; a class name such as "a/b/C" gives
                // transformed/a/b/C.class on Unix.
                final String destFile = "transformed" + File.separator + className.replace('.', File.separatorChar) + ".class";
                File f = new File(destFile);
                // The mkdirs result is ignored; if the directory can't be made, the
                // FileOutputStream below throws and the catch logs it.
                f.getParentFile().mkdirs();
                try
                {
                    FileOutputStream outp = new FileOutputStream(f);
                    try
                    {
                        outp.write(cw.toByteArray());
                        outp.flush();
                    }
                    finally
                    {
                        outp.close();
                    }
                }
                catch (IOException ioex)
                {
                    // A failed dump is only logged; the rewritten bytes are still returned below.
                    traceMsgWarning("IO exception while writing file " + destFile + " for class [" + className + "]");
                    traceMsgWarning(ioex.getMessage());
                }
            }

            return cw.toByteArray();
        }

        // null tells the JVM to keep the original bytes, as happens for a class that mentions
        // Field but calls only getName.
        return null;
    }

    /**
     * Replaces the call in place when its name is one of the 18 Field get/set accessors. Each
     * substitute takes the Field receiver as its first parameter, followed by the original
     * arguments. So f.setInt(obj, 5), with [f, obj, 5] on the stack, becomes reflectSetInt(f, obj,
     * 5), needing no other instruction changes. Only the name is compared, not the call's
     * descriptor.
     */
    private boolean replaceField(MethodInsnNode method, InsnList ilist, AbstractInsnNode ihandle)
    {
        boolean transformed = false;

        //
        // Replace each java.lang.reflect.Field accessor with the matching static substitute.
        //
        if (method.name.equals("get"))
        {
            // Each descriptor string in this chain must stay identical to the signature of the
            // static method it names further down.
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetObject", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Ljava/lang/Object;"));
            transformed = true;
        }
        else if (method.name.equals("set"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetObject", "(Ljava/lang/reflect/Field;Ljava/lang/Object;Ljava/lang/Object;)V"));
            transformed = true;
        }
        else if (method.name.equals("getBoolean"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetBoolean", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Z"));
            transformed = true;
        }
        else if (method.name.equals("setBoolean"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetBoolean", "(Ljava/lang/reflect/Field;Ljava/lang/Object;Z)V"));
            transformed = true;
        }
        else if (method.name.equals("getByte"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetByte", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)B"));
            transformed = true;
        }
        else if (method.name.equals("setByte"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetByte", "(Ljava/lang/reflect/Field;Ljava/lang/Object;B)V"));
            transformed = true;
        }
        else if (method.name.equals("getChar"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetChar", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)C"));
            transformed = true;
        }
        else if (method.name.equals("setChar"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetChar", "(Ljava/lang/reflect/Field;Ljava/lang/Object;C)V"));
            transformed = true;
        }
        else if (method.name.equals("getDouble"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetDouble", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)D"));
            transformed = true;
        }
        else if (method.name.equals("setDouble"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetDouble", "(Ljava/lang/reflect/Field;Ljava/lang/Object;D)V"));
            transformed = true;
        }
        else if (method.name.equals("getFloat"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetFloat", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)F"));
            transformed = true;
        }
        else if (method.name.equals("setFloat"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetFloat", "(Ljava/lang/reflect/Field;Ljava/lang/Object;F)V"));
            transformed = true;
        }
        else if (method.name.equals("getInt"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetInt", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)I"));
            transformed = true;
        }
        else if (method.name.equals("setInt"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetInt", "(Ljava/lang/reflect/Field;Ljava/lang/Object;I)V"));
            transformed = true;
        }
        else if (method.name.equals("getLong"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetLong", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)J"));
            transformed = true;
        }
        else if (method.name.equals("setLong"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetLong", "(Ljava/lang/reflect/Field;Ljava/lang/Object;J)V"));
            transformed = true;
        }
        else if (method.name.equals("getShort"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectGetShort", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)S"));
            transformed = true;
        }
        else if (method.name.equals("setShort"))
        {
            ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESTATIC, ThisClass, "reflectSetShort", "(Ljava/lang/reflect/Field;Ljava/lang/Object;S)V"));
            transformed = true;
        }

        if (transformed)
            traceMsgDebug("Replaced call to " + method.owner + "#" + method.name);

        return transformed;
    }

    /**
     * KMP search over the raw class bytes: j counts pattern bytes matched so far, and a mismatch
     * falls back to failure[j-1] instead of rescanning data. Returns true at the first full match
     * and false for an empty array.
     */
    private boolean findField(byte[] data)
    {
        final byte[] pattern = m_fieldPattern;
        final int[] failure = m_fieldFailure;

        int j = 0;
        for (int i = 0; i < data.length; i++)
        {
            while ((j > 0) && (pattern[j] != data[i]))
                j = failure[j - 1];

            if (pattern[j] == data[i])
                j++;

            if (j == pattern.length)
                return true;
        }

        return false;
    }

    /**
     * failure[i] is the length of the longest proper prefix of p[0..i] that is also a suffix of
     * it; for "abab" the table is [0, 0, 1, 2].
     */
    private int[] computeFailure(byte[] p)
    {
        int[] failure = new int [p.length];

        int j = 0;
        for (int i = 1; i < p.length; i++)
        {
            while ((j > 0) && (p[j] != p[i]))
                j = failure[j-1];

            if (p[j] == p[i])
                j++;

            failure[i] = j;
        }

        return failure;
    }

    /**
     * This class's own substitutes call Field.get, Field.setInt and the rest, so rewriting this
     * class would make them call themselves without end; it is therefore always excluded.
     */
    private boolean skipTransform(String className)
    {
        if (className.equals("com/lanbeto/platform/ManagedClassTransformer"))
            return true;

        if (m_noTransformList != null)
        {
            for (String prefix : m_noTransformList)
            {
                // A plain prefix test, so the entry "com/acme/a" also excludes "com/acme/abc/X".
                if (className.startsWith(prefix))
                    return true;
            }
        }

        return false;
    }

    void traceMsgDebug(String message)
    {
        if (m_traceDebugFilter)
        {
            String fileName = null;
            int lineNumber = 0;

            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            if (stack.length > 2)
            {
                final StackTraceElement frame = stack[2];
                fileName = frame.getFileName();
                lineNumber = frame.getLineNumber();
            }

            com.lanbeto.platform.classloader.ClassLoader.traceMsgDebug(fileName, lineNumber, message);
        }
    }

    void traceMsgWarning(String message)
    {
        com.lanbeto.platform.classloader.ClassLoader.traceMsgWarning(message);
    }

    /*
     *------------------------------------------------------------------
     *
     * Methods to substitute for java.lang.reflect.Field usage
     *
     *------------------------------------------------------------------
     */

    /**
     * @return TRUE if the object is an instance of a managed class
     */
    public static boolean isManaged(Object o)
    {
        // A null object yields false, so access to a static field (obj == null) always takes the
        // plain reflection path.
        if (o != null)
            return ManagedObject.isManagedClass(o.getClass());
        return false;
    }

    public static Object reflectGetObject(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        // $m_objectReference and $m_locality are read from the Java field even on a managed
        // object; every other field of a managed object is looked up by name in NativeRuntime.
        if (isManaged(obj) && !f.getName().equals("$m_objectReference") && !f.getName().equals("$m_locality"))
            return NativeRuntime.getObject(obj, f.getName());

        // The flag is forced true only for this read and then set back to its earlier value, so
        // the read also reaches private fields.
        boolean access = f.isAccessible();
        if (!access)
            f.setAccessible(true);
        Object value = f.get(obj);
        f.setAccessible(access);

        return value;
    }

    public static void reflectSetObject(Field f, Object obj, Object val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj) || f.getName().equals("$m_objectReference") || f.getName().equals("$m_locality"))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.set(obj, val);
            f.setAccessible(access);
        }
        else
        {
            // Every other field of a managed object is written through NativeRuntime by name,
            // while $m_objectReference and $m_locality are written to the Java field itself.
            NativeRuntime.setObject(obj, f.getName(), val);
        }
    }

    public static boolean reflectGetBoolean(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        // Unlike the Object and byte versions, no field name is exempt: every boolean field of a
        // managed object is read through NativeRuntime.
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            boolean value = f.getBoolean(obj);
            f.setAccessible(access);

            return value;
        }
        else
        {
            return NativeRuntime.getBoolean(obj, f.getName());
        }
    }

    public static void reflectSetBoolean(Field f, Object obj, boolean val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setBoolean(obj, val);
            f.setAccessible(access);
        }
        else
        {
            NativeRuntime.setBoolean(obj, f.getName(), val);
        }
    }

    public static byte reflectGetByte(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        // Only $m_locality is exempt here; a byte field named $m_objectReference on a managed
        // object still goes through NativeRuntime.
        if (isManaged(obj) && !f.getName().equals("$m_locality"))
            return NativeRuntime.getByte(obj, f.getName());

        boolean access = f.isAccessible();
        if (!access)
            f.setAccessible(true);
        byte value = f.getByte(obj);
        f.setAccessible(access);

        return value;
    }

    public static void reflectSetByte(Field f, Object obj, byte val) throws IllegalArgumentException, IllegalAccessException
    {
        // Same rule as reflectGetByte, so a byte field is read and written through the same store.
        if (isManaged(obj) && !f.getName().equals("$m_locality"))
        {
            NativeRuntime.setByte(obj, f.getName(), val);
        }
        else
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setByte(obj, val);
            f.setAccessible(access);
        }
    }

    public static char reflectGetChar(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            char value = f.getChar(obj);
            f.setAccessible(access);

            return value;
        }
        else
        {
            // On the managed path the Field's accessibility flag is never touched; only its simple
            // name is passed.
            return NativeRuntime.getChar(obj, f.getName());
        }
    }

    public static void reflectSetChar(Field f, Object obj, char val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setChar(obj, val);
            f.setAccessible(access);
        }
        else
        {
            NativeRuntime.setChar(obj, f.getName(), val);
        }
    }

    public static double reflectGetDouble(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            double value = f.getDouble(obj);
            f.setAccessible(access);

            return value;
        }
        else
        {
            // As with the other primitive accessors, the managed path skips the Field entirely and
            // passes only the name.
            return NativeRuntime.getDouble(obj, f.getName());
        }
    }

    public static void reflectSetDouble(Field f, Object obj, double val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setDouble(obj, val);
            f.setAccessible(access);
        }
        else
        {
            NativeRuntime.setDouble(obj, f.getName(), val);
        }
    }

    public static float reflectGetFloat(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            float value = f.getFloat(obj);
            f.setAccessible(access);

            return value;
        }
        else
        {
            return NativeRuntime.getFloat(obj, f.getName());
        }
    }

    public static void reflectSetFloat(Field f, Object obj, float val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setFloat(obj, val);
            f.setAccessible(access);
        }
        else
        {
            NativeRuntime.setFloat(obj, f.getName(), val);
        }
    }

    /**
     * Same split as reflectGetBoolean: every int field of a managed object goes to NativeRuntime.
     */
    public static int reflectGetInt(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            int value = f.getInt(obj);
            f.setAccessible(access);

            return value;
        }
        else
        {
            return NativeRuntime.getInt(obj, f.getName());
        }
    }

    public static void reflectSetInt(Field f, Object obj, int val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setInt(obj, val);
            f.setAccessible(access);
        }
        else
        {
            NativeRuntime.setInt(obj, f.getName(), val);
        }
    }

    public static long reflectGetLong(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            long value = f.getLong(obj);
            f.setAccessible(access);

            return value;
        }
        else
        {
            return NativeRuntime.getLong(obj, f.getName());
        }
    }

    /**
     * Writes to a managed object's long fields bypass the Java field; the value goes to
     * NativeRuntime by name.
     */
    public static void reflectSetLong(Field f, Object obj, long val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setLong(obj, val);
            f.setAccessible(access);
        }
        else
        {
            NativeRuntime.setLong(obj, f.getName(), val);
        }
    }

    public static short reflectGetShort(Field f, Object obj) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            short value = f.getShort(obj);
            f.setAccessible(access);

            return value;
        }
        else
        {
            return NativeRuntime.getShort(obj, f.getName());
        }
    }

    /**
     * The last accessor pair follows the same rule: no exempt names, and the managed path writes
     * through NativeRuntime.
     */
    public static void reflectSetShort(Field f, Object obj, short val) throws IllegalArgumentException, IllegalAccessException
    {
        if (!isManaged(obj))
        {
            boolean access = f.isAccessible();
            if (!access)
                f.setAccessible(true);
            f.setShort(obj, val);
            f.setAccessible(access);
        }
        else
        {
            NativeRuntime.setShort(obj, f.getName(), val);
        }
    }
}
