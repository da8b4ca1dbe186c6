// Stand-in for the native engine: java agent that gives every native method of com/lanbeto/ and
// lanbeto/ classes (other than the ones libjavaservice.so binds) a Java body calling
// Dispatcher.call(owner, name, descriptor, this-or-null, args).
package standin.engine;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class Agent implements ClassFileTransformer
{
    private static final String DISPATCHER = "standin/engine/Dispatcher";

    public static void premain(String args, Instrumentation inst)
    {
        Agent agent = new Agent();
        // warm ASM up, so no ASM class is first loaded inside a transform
        ClassWriter dummy = new ClassWriter(0);
        dummy.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "standin/engine/Dummy", null, "java/lang/Object", null);
        dummy.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_NATIVE, "f", "(IJLjava/lang/String;)D", null, null).visitEnd();
        dummy.visitEnd();
        agent.rewrite(dummy.toByteArray());
        inst.addTransformer(agent);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain domain, byte[] bytes)
    {
        if (className == null || classBeingRedefined != null || loader == null
            || loader == Agent.class.getClassLoader()
            || !(className.startsWith("com/lanbeto/") || className.startsWith("lanbeto/")))
        {
            return null;
        }
        try
        {
            return rewrite(bytes);
        }
        catch (Throwable t)
        {
            System.err.println("[node ERROR] native rewrite of " + className + " failed: " + t);
            t.printStackTrace();
            return null;
        }
    }

    /** Returns the class with Java bodies for its natives, or null if it has none. */
    byte[] rewrite(byte[] bytes)
    {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        boolean[] found = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer)
        {
            private String m_owner;

            @Override
            public void visit(int version, int access, String name, String sig, String sup, String[] ifs)
            {
                m_owner = name;
                super.visit(version, access, name, sig, sup, ifs);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc)
            {
                if ((access & Opcodes.ACC_NATIVE) == 0)
                {
                    return super.visitMethod(access, name, desc, sig, exc);
                }
                found[0] = true;
                MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, sig, exc);
                body(mv, m_owner, name, desc, (access & Opcodes.ACC_STATIC) != 0);
                return null;
            }
        }, 0);
        return found[0] ? writer.toByteArray() : null;
    }

    private static void body(MethodVisitor mv, String owner, String name, String desc, boolean isStatic)
    {
        mv.visitCode();
        mv.visitLdcInsn(owner);
        mv.visitLdcInsn(name);
        mv.visitLdcInsn(desc);
        if (isStatic)
        {
            mv.visitInsn(Opcodes.ACONST_NULL);
        }
        else
        {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
        }
        Type[] args = Type.getArgumentTypes(desc);
        mv.visitLdcInsn(args.length);
        mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
        int local = isStatic ? 0 : 1;
        for (int i = 0; i < args.length; i++)
        {
            mv.visitInsn(Opcodes.DUP);
            mv.visitLdcInsn(i);
            mv.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), local);
            box(mv, args[i]);
            mv.visitInsn(Opcodes.AASTORE);
            local += args[i].getSize();
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, DISPATCHER, "call",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
            false);
        Type ret = Type.getReturnType(desc);
        if (ret.getSort() == Type.VOID)
        {
            mv.visitInsn(Opcodes.POP);
        }
        else if (ret.getSort() == Type.OBJECT || ret.getSort() == Type.ARRAY)
        {
            mv.visitTypeInsn(Opcodes.CHECKCAST, ret.getInternalName());
        }
        else
        {
            String box = boxName(ret);
            mv.visitTypeInsn(Opcodes.CHECKCAST, box);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, box, ret.getClassName() + "Value", "()" + ret.getDescriptor(), false);
        }
        mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
        mv.visitMaxs(10, Math.max(local, 1));
        mv.visitEnd();
    }

    private static void box(MethodVisitor mv, Type t)
    {
        if (t.getSort() != Type.OBJECT && t.getSort() != Type.ARRAY)
        {
            String box = boxName(t);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, box, "valueOf", "(" + t.getDescriptor() + ")L" + box + ";", false);
        }
    }

    private static String boxName(Type t)
    {
        switch (t.getSort())
        {
        case Type.BOOLEAN: return "java/lang/Boolean";
        case Type.BYTE: return "java/lang/Byte";
        case Type.CHAR: return "java/lang/Character";
        case Type.SHORT: return "java/lang/Short";
        case Type.INT: return "java/lang/Integer";
        case Type.LONG: return "java/lang/Long";
        case Type.FLOAT: return "java/lang/Float";
        default: return "java/lang/Double";
        }
    }
}
