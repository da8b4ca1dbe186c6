package com.lanbeto.platform.classloader;

import java.util.Iterator;

import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Helper class for creation of methods and method bodies.
 */
class CodeFactory
{
    /**
     * Used only by the instance methods that build wrappers and marshal parameters; the static
     * rewrites do not use it.
     */
    private ClassLoader m_classLoader;

    CodeFactory(ClassLoader classLoader)
    {
        m_classLoader = classLoader;
    }

    /**
     * Scans the specified managed method to rewrite instructions.
     * Instructions may be rewritten as follows:
     * <pre>
     *     super.m(params...) ==> super.m_super(params...)
     *     getfield field ==> NativeRuntime getter
     *     putfield field ==> NativeRuntime setter
     *     System.exit / Runtime.exit ==> Shutdown.exit
     * </pre>
     * @param cl Class loader associated with the managed class
     * @param td TypeDescriptor for class being enhanced
     * @param superName Internal name of the super class
     * @param method The method to rewrite.
     * @throws ClassNotFoundException The class file contains instructions that we can't rewrite.
     */
    static void scanMethod(
        ClassLoader cl,
        TypeDescriptor td,
        String superName,
        MethodNode method)
        throws ClassNotFoundException
    {
        if (Constants.isAbstract(method.access))
        {
            return;
        }
        // collect references to super.[method] so that we can re-bind these
        // to super.[method_super] instead.
        InsnList ilist = method.instructions;
        for (AbstractInsnNode ihandle = ilist.getFirst(); ihandle != null;)
        {
            // Captured before any rewrite, because the rewrites remove ihandle from ilist and its
            // links can then no longer be followed.
            AbstractInsnNode next = ihandle.getNext();
            assert(ilist.contains(ihandle));
            // Both counts must be non-negative for every real opcode, because rewriteArrayRef
            // walks the stack with them; pseudo-instructions have opcode -1 and are skipped.
            assert(ihandle.getOpcode() < 0 || getStackConsumption(ihandle) >= 0);
            assert(ihandle.getOpcode() < 0 || getStackProduction(ihandle) >= 0);

            // check for invocations of a super-method
            if ((ihandle.getOpcode() == Opcodes.INVOKESPECIAL) &&
                td.m_isManaged &&
                ((MethodInsnNode)ihandle).owner.equals(superName))
            {
                MethodInsnNode insn = (MethodInsnNode)ihandle;

                // if this is virtual...
                if (td.hasJBAVirtual(insn.name, insn.desc))
                {
                    // if this method is parented, rewrite virtual super.x() to super.x_super()
                    if (td.hasJBAParentOp(insn.name, insn.desc))
                    {
                        String methodName = insn.name + "_super";
                        if (ClassLoader.m_traceDebugFilter)
                        {
                            ClassLoader.traceMsgDebug(
                                "Replacing call to super." + insn.name + " with " +
                                methodName + ".");
                        }
                        // set replaces the node in place with the same descriptor and stack
                        // effect, so the saved next stays valid.
                        ilist.set(ihandle, new MethodInsnNode(Opcodes.INVOKESPECIAL, insn.owner, methodName, insn.desc));
                    }
                    else if (td.hasOnewayOp(insn.name, insn.desc))
                    {
                        // A virtual oneway operation without a parent operation cannot be called
                        // through super; loading the class fails instead.
                        throw new ClassNotFoundException(
                            "Invocation of virtual oneway super." + insn.name +
                            "(...) is not allowed");
                    }
                }
            }
            else if (ihandle.getOpcode() == Opcodes.INVOKEVIRTUAL ||
                     ihandle.getOpcode() == Opcodes.INVOKESTATIC)
            {
                // check for invocation of call to exit (Runtime#exit or System#exit)
                MethodInsnNode invokeInstr = (MethodInsnNode)ihandle;
                // Any method named exit, on any owner, reaches rewriteExit, which ignores owners
                // other than Runtime and System.
                if (invokeInstr.name.equals("exit"))
                {
                    rewriteExit(ilist, invokeInstr);
                }
            }
            else if (ihandle.getOpcode() == Opcodes.GETFIELD)
            {
                FieldInsnNode insn = (FieldInsnNode)ihandle;

                // check for field reads of a managed type
                TypeDescriptor ownerTD = cl.examineType(insn.owner.replaceAll("/", "."));
                // A null or unmanaged owner leaves the getfield untouched.
                if (ownerTD != null &&
                    ownerTD.m_isManaged)
                {
                    // if this is an array, rewrite this and the element accesses
                    if (insn.desc.startsWith("["))
                    {
                        // rewriteArrayRef may also remove instructions after the getfield, so the
                        // position is remembered and scanning resumes from whatever sits there
                        // afterwards.
                        int idx = ilist.indexOf(insn);
                        try
                        {
                            rewriteArrayRef(ilist, insn);
                        }
                        catch (ClassNotFoundException ex)
                        {
                            // catch the exception and rethrow, appending information
                            // about where it was found and how to work around it.
                            String message = ex + ".\nFound in method " +
                                insn.owner.replace('/','.') + "." +
                                method.name + " modifying field " + insn.name + ".\n" +
                                "This can be worked around by assigning the entire array to a local variable, " +
                                "doing the update on the local variable, and assigning the local variable back to " +
                                "the array field.";
                            throw new ClassNotFoundException(message);
                        }
                        // This is the first instruction inserted in place of the getfield, or the
                        // getfield itself if it was left unchanged.
                        next = ilist.get(idx).getNext();
                    }
                    else
                    {
                        rewriteGetField(ownerTD, ilist, insn);
                    }
                }
            }
            else if (ihandle.getOpcode() == Opcodes.PUTFIELD)
            {
                FieldInsnNode insn = (FieldInsnNode)ihandle;

                // check for field writes of a managed type
                if (cl.isManagedType(insn.owner.replaceAll("/", ".")))
                {
                    // Array fields are also written as a whole here; element stores are handled
                    // through the getfield that loads the array.
                    rewritePutField(ilist, insn);
                }
            }
            ihandle = next;
        }
    }

    /**
     * Adds the specified instruction list to the class initializer,
     * making a new one if necessary.
     * @param cn ClassNode representing the class being modified.
     * @param initializers InsnList containing the initializer code.
     */
    static void updateInitializer(ClassNode cn, InsnList initializers)
    {
        // Only the first <clinit> found is used.
        MethodNode clinit = null;
        loop: for (Iterator it = cn.methods.iterator(); it.hasNext();)
        {
            MethodNode mn = (MethodNode) it.next();
            if (mn.name.equals("<clinit>"))
            {
                clinit = mn;
                break loop;
            }
        }
        if (clinit == null)
        {   // Make a new clinit method
            // A fresh <clinit> consists of initializers alone, so it needs its own return. The
            // caller's list gains this RETURN and becomes the method body, so the caller must not
            // reuse it.
            initializers.add(new InsnNode(Opcodes.RETURN));
            clinit = new MethodNode(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC,
                                    "<clinit>",
                                    "()V",
                                    null,
                                    null);
            clinit.instructions = initializers;
            cn.methods.add(clinit);
        }
        else
        {   // Modify existing clinit
            // initializers is prepended, so it runs before the class's own static initialization
            // and must not end with a return.
            assert clinit != null;
            assert initializers != null;
            assert 0 < initializers.size();
            assert cn.methods.contains(clinit);
            assert !Constants.isAbstract(clinit.access);
            assert clinit.name.equals("<clinit>");
            assert Constants.isStatic(clinit.access);

            // Prepend our instruction list to the existing initializer code.
            clinit.instructions.insert(initializers);
        }
    }

    /**
     * Generates method code to implement the specified getfield instruction.
     * <p>
     * This method is called to map a reference that reads a managed
     * field to a call into NativeRuntime.
     * </p>
     * @param owner The managed TypeDescriptor for the owner of this reference
     * @param ilist The instruction list containing the instruction to replace.
     * @param insn The getfield instruction to replace.
     */
    static void rewriteGetField(
        TypeDescriptor owner,
        InsnList ilist,
        FieldInsnNode insn)
    {
        // A field without a slot is not held by NativeRuntime, and its getfield is left as it is.
        FieldDescriptor fdesc = owner.getSlot(insn.name);

        // can't deal with non managed fields
        if (fdesc == null)
        {
            return;
        }

        assert fdesc.m_signature.equals(insn.desc);

        // Both branches turn objectref into value, the same stack effect as the getfield they
        // replace. The by-reference form passes the object together with the static map named by
        // Constants.getRefMapName. The slot form exchanges the object for its $m_objectReference
        // byte[] and adds the long slot number.
        if (fdesc.m_byReference)
        {
            // Setup a call to NativeRuntime#getByRefMap(Object, ConcurrentMap)
            // The object being referred to is already on the stack.
            InsnList getter = new InsnList();
            getter.add(
                new FieldInsnNode(
                    Opcodes.GETSTATIC,
                    insn.owner,
                    Constants.getRefMapName(fdesc.m_name),
                    "Ljava/util/concurrent/ConcurrentHashMap;"));
            getter.add(
                new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "getByRefMap",
                    "(Ljava/lang/Object;Ljava/util/concurrent/ConcurrentMap;)Ljava/lang/Object;"));
            ilist.insertBefore(insn, getter);
        }
        else
        {
            // Push the object reference
            ilist.insertBefore(
                insn,
                new FieldInsnNode(
                    Opcodes.GETFIELD,
                    insn.owner,
                    "$m_objectReference",
                    "[B"));

            // Push the slot number
            ilist.insertBefore(insn, new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));

            // Lookup the getter method the matches the type in the field descriptor.
            ilist.insertBefore(insn, findGetterMethod(fdesc));
        }

        // If we're getting an object or an array, insert a checkcast
        // so that the JVM can verify that the bytecodes are safe.
        Type fieldType = Type.getType(insn.desc);
        // Object getters return Object or a boxed type, so the cast lets the verifier accept uses
        // typed as the field. Primitives need no cast; boolean, byte, char and short come back as
        // int, which is how the JVM holds them on the stack.
        if (fieldType.getSort() == Type.ARRAY ||
            fieldType.getSort() == Type.OBJECT)
        {
            ilist.insertBefore(
                insn,
                new TypeInsnNode(
                    Opcodes.CHECKCAST,
                    fieldType.getInternalName()));
        }

        // Delete the getfield instruction
        ilist.remove(insn);
    }

    /**
     * Generates method code to implement the specified putfield instruction.
     * <p>
     * This method is called to map a reference that writes a managed
     * field to a call into NativeRuntime.
     * </p>
     */
    static void rewritePutField(InsnList ilist, FieldInsnNode instr)
    {
        FieldDescriptor fdesc =
            TypeDescriptor.getSlot(instr.owner.replaceAll("/", "."), instr.name);

        // javac names outer-instance fields this$0, this$1 and so on. Stores to those fields stay
        // plain putfields, as do stores to fields without a slot.
        if (fdesc == null ||
            instr.name.startsWith("this$"))
        {
            return;
        }

        assert fdesc != null;
        assert fdesc.m_signature.equals(instr.desc);

        // Insert the sequence to write the object reference
        if (fdesc.m_byReference)
        {
            // The stack objectref, value plus the pushed map matches setByRefMap(Object, Object,
            // ConcurrentMap) with the object first, so no reordering is needed.
            InsnList setter = new InsnList();
            setter.add(
                new FieldInsnNode(
                    Opcodes.GETSTATIC,
                    instr.owner,
                    Constants.getRefMapName(fdesc.m_name),
                    "Ljava/util/concurrent/ConcurrentHashMap;"));
            setter.add(
                new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "setByRefMap",
                    "(Ljava/lang/Object;Ljava/lang/Object;Ljava/util/concurrent/ConcurrentMap;)V"));
             ilist.insertBefore(instr, setter);
        }
        else
        {
            // Stack on entry:
            //    ..., objectref, value
            Type fieldType = Type.getType(fdesc.m_signature);

            // Move the object reference above the value.
            if (fieldType.getSize() == 1)
            {
                // Setters take (value, byte[], long), so the object reference must end up on top
                // before it is turned into its byte[].
                ilist.insertBefore(instr, new InsnNode(Opcodes.SWAP));
            }
            else
            {
                assert fieldType.getSize() == 2;

                // Stack:
                //    objectref, value -> value, objectref, value
                ilist.insertBefore(instr, new InsnNode(Opcodes.DUP2_X1));

                // Stack:
                //    value, objectref, value -> value, objectref
                ilist.insertBefore(instr, new InsnNode(Opcodes.POP2));
            }

            // Push the object reference
            ilist.insertBefore(
                instr,
                new FieldInsnNode(
                    Opcodes.GETFIELD,
                    instr.owner,
                    "$m_objectReference",
                    "[B"));

            // Push slot number, then the setter call.
            ilist.insertBefore(instr, new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));
            // The stack is now value, byte[], long, which matches every setter descriptor of the
            // form (X[BJ)V.
            ilist.insertBefore(instr, findSetterMethod(fdesc, fieldType));
        }

        // Delete the putfield instruction
        ilist.remove(instr);
    }

    /**
     * Rewrites a getfield in a managed class that retrieves an array field.
     * <p>
     * If the array is only used as a whole, the getfield is rewritten like any
     * other field read. If an element is read or written, the getfield, the
     * intermediate aaload instructions and the element access are replaced by a
     * single NativeRuntime array accessor that takes the slot number and an
     * array of the intermediate indices.
     * </p>
     *
     * @param ilist Instruction list, full method.
     * @param getfield The getfield of the array field.
     * @throws ClassNotFoundException A multi-dimensional reference cannot be safely replaced.
     */
    static void rewriteArrayRef(InsnList ilist, FieldInsnNode getfield)
        throws ClassNotFoundException
    {
        Type atype = Type.getType(getfield.desc);
        assert atype.getSort() == Type.ARRAY;
        assert getfield instanceof FieldInsnNode;

        // Walk forward, tracking the stack height, until the
        // array reference pushed by the getfield is consumed.
        int depth = atype.getDimensions();
        // stackHeight counts the words pushed above the array reference since the current level
        // was entered, and it turns negative on the instruction that consumes that reference. At
        // an intermediate aaload it reaches -1 (the reference plus the index). The aaload's own
        // push of the sub-array then brings it back to 0 for the next level.
        int stackHeight = 0;
        int axis = 0;
        boolean complexRewrite = false;
        // One slot per intermediate dimension: an int[][][] field has depth 3 and two aaloads to
        // replace. A slot left null means that level was consumed by something other than an
        // aaload.
        AbstractInsnNode[] aaloads = new AbstractInsnNode[depth - 1];
        AbstractInsnNode cursor = getfield;
        while (true)
        {
            cursor = cursor.getNext();
            assert(cursor != null);
            stackHeight -= getStackConsumption(cursor);

            if (stackHeight < 0)
            {
                assert(axis < depth);
                // At the innermost level, an element load, an element store or arraylength forces
                // the accessor rewrite. The exception is a three-word store that consumes the
                // reference with nothing above it (height -3): there the reference is the value
                // being stored, so no element is touched. This holds for a one-dimensional field
                // as well.
                if (axis == depth - 1)
                {
                    // innermost array: an element access or
                    // arraylength needs the accessor rewrite.
                    if (isArrayInstruction(cursor) &&
                        stackHeight != -3)
                    {
                        complexRewrite = true;
                    }
                }
                else if (cursor.getOpcode() == Opcodes.AALOAD)
                {
                    // this collects all aaload instructions
                    // for the intermediate dimensions
                    aaloads[axis++] = cursor;
                    stackHeight += getStackProduction(cursor);
                    continue;
                }
                else if (isArrayInstruction(cursor) &&
                         cursor.getOpcode() != Opcodes.ARRAYLENGTH)
                {
                    complexRewrite = true;
                }
                break;
            }
            stackHeight += getStackProduction(cursor);
        }

        // With no element access, the field is read once as a whole through the ordinary getter
        // path.
        if (!complexRewrite)
        {
            assert getfield.getOpcode() == Opcodes.GETFIELD;
            rewriteGetField(
                TypeDescriptor.getType(getfield.owner.replaceAll("/", ".")),
                ilist,
                getfield);
            return;
        }

        FieldDescriptor fdesc = TypeDescriptor.getSlot(
            getfield.owner.replaceAll("/", "."), getfield.name);
        assert(fdesc != null);

        // by-reference arrays are read as a whole
        if (fdesc.m_byReference)
        {
            assert getfield.getOpcode() == Opcodes.GETFIELD;
            rewriteGetField(
                TypeDescriptor.getType(getfield.owner.replaceAll("/", ".")),
                ilist,
                getfield);
            return;
        }

        // Retrieve the object reference and slot number
        ilist.insertBefore(
            getfield,
            new FieldInsnNode(
                Opcodes.GETFIELD,
                getfield.owner,
                "$m_objectReference",
                "[B"));
        ilist.insertBefore(
            getfield,
            new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));

        // insert sequence used to construct the array of indices.
        axis = 0;
        // Builds the int[] of intermediate indices, with a store already prepared for position 0.
        // For f[i][j] = v on an int[][] field the result is: getfield $m_objectReference, ldc
        // slot, ldc 1, newarray int, dup, iconst_0, iload i, iastore, iload j, iload v,
        // invokestatic setIntArray. A one-dimensional field passes null instead of an array.
        if (depth > 1)
        {
            // push the number of indices
            ilist.insertBefore(
                getfield,
                new LdcInsnNode(Integer.valueOf(depth - 1)));

            // push (Array of indices)
            ilist.insertBefore(
                getfield,
                new IntInsnNode(
                    Opcodes.NEWARRAY,
                    Opcodes.T_INT));

            ilist.insertBefore(
                getfield,
                new InsnNode(Opcodes.DUP));

            ilist.insertBefore(
                getfield,
                new InsnNode(Opcodes.ICONST_0));

            assert axis == 0;

        }
        else
        {
            // no indices
            ilist.insertBefore(
                getfield,
                new InsnNode(Opcodes.ACONST_NULL));
        }

        // delete the original 'getfield'
        ilist.remove(getfield);

        // now store each intermediate index into the array of indices
        for (AbstractInsnNode c : aaloads)
        {
            // By the time this throws, the getfield has already been removed from ilist and the
            // new prefix inserted.
            if (c == null)
            {
                throw new ClassNotFoundException(
                    "Setting of intermediate elements of "
                    + "multidimensional arrays not supported");
            }
            // At each aaload site the stack holds indices, indices, position, index. The iastore
            // files the index into the array and leaves one indices reference. A further dup and
            // the next position are pushed only while more aaloads follow (axis < depth - 2).
            ilist.insertBefore(
                c,
                new InsnNode(Opcodes.IASTORE));
            if (axis < depth - 2)
            {
                ilist.insertBefore(
                    c,
                    new InsnNode(Opcodes.DUP));
                ilist.insertBefore(c, new LdcInsnNode(Integer.valueOf(axis + 1)));
            }

            // delete the original aaload
            ilist.remove(c);
            ++axis;
        }

        // insert the call to the NativeRuntime array accessor
        ilist.insertBefore(
            cursor,
            findArrayMethod(fdesc, cursor));

        // insert the checkcast for arrays of objects
        if (cursor.getOpcode() == Opcodes.AALOAD)
        {
            // Only an innermost aaload reaches this point, so the element type is the array's base
            // object type. The accessor returns Object, and the cast restores the static type that
            // the following code expects.
            assert atype.getElementType().getSort() == Type.OBJECT;
            ilist.insertBefore(
                cursor,
                new TypeInsnNode(
                    Opcodes.CHECKCAST,
                    atype.getElementType().getInternalName()));
        }

        // delete the original instruction
        ilist.remove(cursor);
    }

    /**
     * Returns the number of stack words consumed by the instruction.
     *
     * @param instruction the instruction to examine.
     * @return Number of stack words consumed.
     */
    static int getStackConsumption(
        AbstractInsnNode instruction)
    {
        int opcode = instruction.getOpcode();
        if (instruction instanceof MethodInsnNode)
        {
            // ASM packs the argument words shifted left by 2, ORed with the return words, and
            // counts one argument word for a receiver. For (IJ)D that is (1+1+2) << 2 | 2 = 18, so
            // 18 >> 2 = 4 words consumed and 18 & 3 = 2 words produced. An invokestatic has no
            // receiver, so that word is taken off again.
            return (Type.getArgumentsAndReturnSizes(
                ((MethodInsnNode) instruction).desc) >> 2) -
                (opcode == Opcodes.INVOKESTATIC ? 1 : 0);
        }
        else if (instruction instanceof InvokeDynamicInsnNode)
        {
            return (Type.getArgumentsAndReturnSizes(
                ((InvokeDynamicInsnNode) instruction).desc) >> 2);
        }

        // Opcode -1 marks labels, line numbers and frames, which touch no stack. A negative table
        // entry marks an opcode whose count depends on its operand and is resolved below; any
        // other opcode left negative fails the assertion.
        int retval = opcode >= 0 ? Constants.CONSUME_STACK[ opcode ] : 0;

        if (retval < 0)
        {
            switch (opcode)
            {
            case Opcodes.PUTFIELD:
            case Opcodes.PUTSTATIC:
                {
                    Type typ = Type.getType(
                        ((FieldInsnNode) instruction).desc);
                    // The count is the field's size: 1 word, or 2 for long and double.
                    retval = typ.getSize() + (opcode == Opcodes.PUTFIELD ? 1 : 0);
                }
                break;
            case Opcodes.MULTIANEWARRAY:
                // multianewarray pops one int per dimension.
                retval = ((MultiANewArrayInsnNode)instruction).dims;
                break;
            default:
                break;
            }
        }
        assert retval >=0;
        return retval;
    }

    /**
     * Returns the number of stack words produced by the instruction.
     *
     * @param instruction the instruction to examine.
     * @return Number of stack words produced.
     */
    static int getStackProduction(
        AbstractInsnNode instruction)
    {
        int opcode = instruction.getOpcode();
        if (instruction instanceof MethodInsnNode)
        {
            return (Type.getArgumentsAndReturnSizes(
                ((MethodInsnNode) instruction).desc) &3);
        }
        else if (instruction instanceof InvokeDynamicInsnNode)
        {
            return (Type.getArgumentsAndReturnSizes(
                ((InvokeDynamicInsnNode) instruction).desc) &3);
        }

        int retval = opcode >= 0 ? Constants.PRODUCE_STACK[ opcode ] : 0;

        // A field read pushes 1 word, or 2 for long and double; every other table entry must
        // already be non-negative.
        if (retval < 0 && (opcode == Opcodes.GETFIELD ||
                           opcode == Opcodes.GETSTATIC))
        {
            Type t = Type.getType(
                ((FieldInsnNode) instruction).desc);
            retval = t.getSize();
        }
        assert retval >= 0;

        return retval;
    }

    private static boolean isArrayInstruction(
        AbstractInsnNode insn)
    {
        int opcode = insn.getOpcode();
        // Relies on the JVM opcode numbering, where iaload through saload and iastore through
        // sastore are contiguous ranges. These ranges include the reference, boolean/byte, char
        // and short forms.
        return (Opcodes.IALOAD <= opcode &&
                opcode <= Opcodes.SALOAD) ||
               (Opcodes.IASTORE <= opcode &&
                opcode <= Opcodes.SASTORE) ||
               opcode == Opcodes.ARRAYLENGTH;
    }

    /**
     * Generate a method wrapper for the constructor that will be
     * invoked locally.
     * @param cn ClassNode for class being enhanced
     * @param m Method node whose instruction list is to be wrapped.
     * @return InsnList representing the wrapper.
     */
    InsnList constructorWrapper(ClassNode cn, MethodNode m)
    {
        return localInvoke(cn, m);
    }

    /**
     * Generate a method wrapper that will perform a local or remote invocation
     * depending on whether the object is local to this JVM.
     *
     * <pre>
     *   aload_0
     *   (pinned)    getfield $m_objectReference; invokestatic isLocalToJVM
     *   (otherwise) invokespecial $isLocal
     *   ifeq remote
     *   &lt;localInvoke&gt;
     * remote:
     *   &lt;remoteInvoke&gt; or &lt;throwUnsupported&gt;
     *   &lt;unmarshallReturn&gt;
     * </pre>
     * @throws ClassNotFoundException Cannot compute instruction stack properties.
     */
    InsnList distributionWrapper(
        TypeDescriptor td,
        ClassNode cn,
        MethodNode m,
        MethodDescriptor mDesc)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();

        // Test if this is a local invocation
        callList.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // Pinned methods ask NativeRuntime on every call; other methods go through $isLocal, which
        // caches the answer in $m_locality.
        if (mDesc.m_pinned)
        {
            // Pinned methods check locality through NativeRuntime#isLocalToJVM
            callList.add(
                new FieldInsnNode(
                    Opcodes.GETFIELD,
                    cn.name,
                    "$m_objectReference",
                    "[B"));
            callList.add(
                new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "isLocalToJVM",
                    "([B)Z"));
        }
        else
        {
            callList.add(
                new MethodInsnNode(
                    Opcodes.INVOKESPECIAL,
                    cn.name,
                    "$isLocal",
                    "()Z"));
        }

        // IFEQ takes the remote path when the locality test returns false. localInvoke ends with
        // its own return, so the local path never falls through to this label.
        LabelNode remoteBranchLabel = new LabelNode();

        // If the object is not local, branch to the remote code
        callList.add(new JumpInsnNode(Opcodes.IFEQ, remoteBranchLabel));

        // If we get here then this is a local call
        callList.add(localInvoke(cn, m));

        // Add starting label for remoteInvoke
        callList.add(remoteBranchLabel);

        // Add all of the remote/throwUnsupported code depending on the data types
        // used in the operation.
        if (useDistribution(m))
        {
            // remoteInvoke leaves the returned Any on the stack for the unmarshallReturn code
            // appended after it.
            callList.add(
                remoteInvoke(td, cn, m, mDesc));
        }
        else
        {
            callList.add(throwUnsupported(cn, m));
        }

        // Add code to unmarshall the return parameter
         callList.add(unmarshallReturn(cn, m));

        return callList;
    }

    /**
     * Generate a method wrapper that will perform an asynchronous invocation.
     * <pre>
     *  aload_0                        // this
     *  ldc domainid                   // domain id
     *  ldc optypeid                   // opTypeId
     *  new com.lanbeto.platform.AnyBuffer  // create the buffer
     *  dup
     *  invokespecial &lt;init&gt;     // invoke ctor with no parameters
     *  {$marshallParameters}
     *  invokestatic sendOneWay(Object, int, int, AnyBuffer)  // send off the buffer
     *  return
     * </pre>
     * @throws ClassNotFoundException Cannot compute instruction stack properties.
     */
    InsnList asyncWrapper(TypeDescriptor td, ClassNode cn, MethodNode m)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();
        // The domain and op type ids come from the descriptor matched to m. They are pushed as
        // ints ahead of the buffer, in the order sendOneWay(Object, int, int, AnyBuffer) takes
        // them.
        MethodDescriptor md = td.findMethodDescriptor(m);

        // aload_0
        callList.add(new VarInsnNode(Opcodes.ALOAD, 0));

        // Push the domain ID
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opDomainId)));

        // Push the optype ID
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opTypeId)));

        // Instantiate the AnyBuffer object
        callList.add(new TypeInsnNode(Opcodes.NEW,  "com/lanbeto/platform/AnyBuffer"));
        // The dup keeps one buffer reference for marshallParameters after <init> consumes the
        // other.
        callList.add(new InsnNode(Opcodes.DUP));
        callList.add(
            new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                "com/lanbeto/platform/AnyBuffer",
                "<init>",
                "()V"));

        // Marshall the parameters
        callList.add(marshallParameters(cn, m));

        // Send the AnyBuffer and return
        callList.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "sendOneWay",
                "(Ljava/lang/Object;IILcom/lanbeto/platform/AnyBuffer;)V"));

        // Return, since there is no return value
        callList.add(new InsnNode(Opcodes.RETURN));

        return callList;
    }

    /**
     * Takes a constructor and completes wrapping the body of the constructor.
     * The updated method will do the following:
     * <pre>
     *    ... super constructor call ...
     * start_try:
     *    ... the actual constructor body, returns replaced by goto return_block ...
     * catch_block:
     *   call NativeRuntime#cancelSMObject(byte[] objectRef)
     *   athrow
     * return_block:
     *   conditionally call NativeRuntime#completeSMObject(byte[] objectRef)
     *   return
     * </pre>
     * @param cn classNode the method is from
     * @param m constructor to complete
     */
    static void completeConstructor(ClassNode cn, MethodNode m)
    {
        LabelNode startTry = new LabelNode();
        LabelNode catchBlock = new LabelNode();
        LabelNode returnBlock = new LabelNode();

        // Find the super-constructor call, and
        // place the try block behind it.  If there is
        // none, place it at the very beginning
        // of the method.
        AbstractInsnNode pivot = findPivot(cn, m);
        // The try range starts after the superclass <init>, so this is already initialized
        // wherever the handler can be entered; the handler reads this.$m_objectReference. When no
        // such call is found, the range starts at the top of the body.
        if (pivot == null)
        {
            m.instructions.insert(startTry);
        }
        else
        {
            m.instructions.insert(pivot, startTry);
        }

        // replace all return instructions with
        // jump instructions to the return block.
        AbstractInsnNode next = m.instructions.getFirst();
        while (next != null)
        {
            AbstractInsnNode insn = next;
            next = next.getNext();

            // Only void returns are rewritten, which is the only kind a constructor has. Sending
            // them all to returnBlock makes every normal exit pass through the completion call.
            if (insn.getOpcode() == Opcodes.RETURN)
            {
                m.instructions.insertBefore(
                    insn,
                    new JumpInsnNode(Opcodes.GOTO, returnBlock));
                m.instructions.remove(insn);
            }
        }

        m.instructions.add(catchBlock);

        // Cancel the object if the constructor throws.
        m.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        m.instructions.add(
            new FieldInsnNode(
                Opcodes.GETFIELD,
                cn.name,
                "$m_objectReference",
                "[B"));
        // cancelSMObject consumes only the byte[], so the caught exception is still on the stack
        // for the athrow.
        m.instructions.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "cancelSMObject",
                "([B)V"));

        // re-throw exception (after cancel)
        m.instructions.add(new InsnNode(Opcodes.ATHROW));

        // A null catch type catches any Throwable. The range ends at catchBlock, so the handler
        // and the code after returnBlock lie outside it, and a failure in completeSMObject is not
        // followed by a cancel.
        TryCatchBlockNode tc =
            new TryCatchBlockNode(
                startTry,
                catchBlock,
                catchBlock,
                null);
        m.tryCatchBlocks.add(tc);

        // Placed after the handler so that the handler's athrow never falls into it; it is reached
        // only by the GOTOs that replaced the returns.
        m.instructions.add(returnBlock);

        m.instructions.add(callCompleteObject(cn.name));

        m.instructions.add(new InsnNode(Opcodes.RETURN));
    }

    /**
     * Examines a putfield in a constructor that stores into a synthetic
     * managed object field of the class.  If it does, the instructions that
     * produce the stored value are copied and followed by a call to
     * NativeRuntime#setReference for the field's slot.
     * @param cn ClassNode for the class in which the putfield is used.
     * @param insn putfield to examine.
     * @return instructions to insert, or null if the
     *     transformation does not apply.
     */
    static InsnList checkConstructorPutField(
        ClassNode cn,
        FieldInsnNode insn)
    {
        Type fieldType = Type.getType(insn.desc);

        FieldNode field = null;
        InsnList returnList = new InsnList();

        FieldDescriptor fdesc = TypeDescriptor.getSlot(
                insn.owner.replaceAll("/", "."), insn.name);
        // Only stores into cn's own object-typed fields that have a slot qualify; a null return
        // leaves the putfield alone.
        if (fdesc == null ||
            !(insn.owner.equals(cn.name) &&
              fieldType.getSort() == Type.OBJECT))
        {
            return null;
        }

        // find the matching field node
        for (Object obj : cn.fields)
        {
            // Fields are matched by name and descriptor.
            FieldNode f = (FieldNode) obj;
            if (insn.name.equals(f.name) && insn.desc.equals(f.desc))
            {
                field = f;
            }
        }
        if (field != null && Constants.isSynthetic(field.access))
        {
            // Walks backwards, counting the words still needed to produce the stored value and
            // starting with the one word the putfield consumes. Each instruction is copied until
            // the count reaches 0. For aload_0; aload_1; putfield only aload_1 is copied, since it
            // produces 1 and 1 - 1 = 0.
            int stackHeight = 1;
            for (AbstractInsnNode cursor = insn.getPrevious();
                 cursor != null;
                 cursor = cursor.getPrevious())
            {
                stackHeight -= getStackProduction(cursor);
                stackHeight += getStackConsumption(cursor);

                // copy the instructions that produce the stored value
                returnList.insert(cursor.clone(null));

                if (stackHeight == 0)
                {
                    break;
                }
            }

            // pass this
            returnList.add(new VarInsnNode(Opcodes.ALOAD, 0));

            // map object reference
            returnList.add(
                new FieldInsnNode(
                    Opcodes.GETFIELD,
                    cn.name,
                    "$m_objectReference",
                    "[B"));

            // push slot number
            returnList.add(
                new LdcInsnNode(Long.valueOf(fdesc.m_slotNumber)));

            // The copied value, the byte[] and the long slot match setReference(Object, byte[],
            // long).
            returnList.add(
                new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "setReference",
                    "(Ljava/lang/Object;[BJ)V"));
            return returnList;
        }
        return null;
    }

    /**
     * Generates the code run at the end of a constructor: if the runtime class
     * of this object is exactly the given class, the object is completed.
     * <pre>
     * if (this.getClass().equals(className.class))
     * {
     *     NativeRuntime.completeSMObject(this.$m_objectReference);
     * }
     * </pre>
     * @param className Internal name of the class being constructed.
     */
    private static InsnList callCompleteObject(String className)
    {
        InsnList retlist = new InsnList();

        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        retlist.add(new MethodInsnNode(
            Opcodes.INVOKEVIRTUAL,
            "java/lang/Object",
            "getClass",
            "()Ljava/lang/Class;"));
        // The comparison uses the exact class. When a subclass is being constructed, the
        // superclass constructor skips completion, and only the constructor of the runtime class
        // completes the object.
        retlist.add(new LdcInsnNode(Type.getObjectType(className)));
        retlist.add(new MethodInsnNode(
            Opcodes.INVOKEVIRTUAL,
            "java/lang/Object",
            "equals",
            "(Ljava/lang/Object;)Z"));
        LabelNode callComplete = new LabelNode();

        // skip the completion when constructing a subclass
        retlist.add(new JumpInsnNode(Opcodes.IFEQ, callComplete));
        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        retlist.add(
            new FieldInsnNode(
                Opcodes.GETFIELD,
                className,
                "$m_objectReference",
                "[B"));
        retlist.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "completeSMObject",
                "([B)V"));
        retlist.add(callComplete);

        retlist.add(new InsnNode(Opcodes.NOP));
        return retlist;
    }

    /**
     * Returns the first invokespecial <init> owned by the superclass, or null. A constructor that
     * delegates with this(...) calls an <init> owned by cn itself and therefore gets null.
     */
    static AbstractInsnNode findPivot(ClassNode cn, MethodNode m)
    {
        InsnList ilist = m.instructions;
        for (AbstractInsnNode node = ilist.getFirst();
             node != null;
             node = node.getNext())
        {
            if (node.getOpcode() == Opcodes.INVOKESPECIAL)
            {
                MethodInsnNode mnode = (MethodInsnNode) node;
                if (mnode.name.equals("<init>") &&
                    mnode.owner.equals(cn.superName))
                {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Generates an instruction list to marshall the parameters
     * of the specified method into an AnyBuffer, which is expected
     * on the top of the stack.
     * <tt><pre>
     * anybuffer.writeJavaObject(str);
     * anybuffer.writeInt(i);
     * </pre></tt>
     */
    private InsnList marshallParameters(ClassNode cn, MethodNode m)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();

        // Slot 0 is this, and long and double take two slots each, so (int, long, String) loads
        // from slots 1, 2 and 4.
        int localVar = 1;

        for (Type typ : Type.getArgumentTypes(m.desc))
        {
            // duplicate the AnyBuffer for the write call
            callList.add(new InsnNode(Opcodes.DUP));

            // Each write consumes the duplicated buffer and the value, leaving the original buffer
            // on top for the next parameter and for the send call.
            switch (typ.getSort())
            {
            case Type.BOOLEAN:
                callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeBoolean",
                    "(Z)V"));
                break;
            case Type.CHAR:
                // char, byte and short are loaded as int, which is how the JVM holds them, and are
                // written through methods that take an int.
                callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeChar",
                    "(I)V"));
                break;
            case Type.BYTE:
                callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeByte",
                    "(I)V"));
                break;
            case Type.SHORT:
                callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeShort",
                    "(I)V"));
                break;
            case Type.INT:
                callList.add(new VarInsnNode(Opcodes.ILOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeInt",
                    "(I)V"));
                break;
            case Type.FLOAT:
                callList.add(new VarInsnNode(Opcodes.FLOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeFloat",
                    "(F)V"));
                break;
            case Type.LONG:
                callList.add(new VarInsnNode(Opcodes.LLOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeLong",
                    "(J)V"));
                break;
            case Type.DOUBLE:
                callList.add(new VarInsnNode(Opcodes.DLOAD, localVar));
                callList.add(new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/AnyBuffer",
                    "writeDouble",
                    "(D)V"));
                break;
            case Type.ARRAY:
                callList.add(new VarInsnNode(Opcodes.ALOAD, localVar));
                callList.add(
                    new MethodInsnNode(
                        Opcodes.INVOKEVIRTUAL,
                        "com/lanbeto/platform/AnyBuffer",
                        "writeJavaObject",
                        "(Ljava/lang/Object;)V"));
                break;
            case Type.OBJECT:
                callList.add(new VarInsnNode(Opcodes.ALOAD, localVar));
                // Order matters: enum is tested before managed, then a declared Object, then boxed
                // types. Any other object falls through to writeJavaObject.
                if (m_classLoader.isEnumType(typ))
                {
                    callList.add(
                        new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "com/lanbeto/platform/AnyBuffer",
                            "writeEnum",
                            "(Ljava/lang/Object;)V"));
                }
                else if (m_classLoader.isManagedType(typ))
                {
                    callList.add(
                        new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "com/lanbeto/platform/AnyBuffer",
                            "writeManagedObject",
                            "(Ljava/lang/Object;)V"));
                }
                else if (typ.getDescriptor().equals("Ljava/lang/Object;"))
                {
                    // Parameters declared as Object are written as managed objects.
                    callList.add(
                        new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "com/lanbeto/platform/AnyBuffer",
                            "writeManagedObject",
                            "(Ljava/lang/Object;)V"));
                }
                else if (ClassLoader.isAutoboxType(typ))
                {
                    callList.add(
                        new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "com/lanbeto/platform/AnyBuffer",
                            "writeSerializableStream",
                            "(Ljava/lang/Object;)V"));
                }
                else
                {
                    callList.add(
                        new MethodInsnNode(
                            Opcodes.INVOKEVIRTUAL,
                            "com/lanbeto/platform/AnyBuffer",
                            "writeJavaObject",
                            "(Ljava/lang/Object;)V"));
                }
                break;
            default:
                break;
            }
            localVar += typ.getSize();
        }
        return callList;
    }

    /**
     * Generates the code that reads the return value from the Any
     * on the top of the stack and returns it.
     * @throws ClassNotFoundException A super type of a parameter or return type
     *     in the method could not be loaded.
     */
    private InsnList unmarshallReturn(ClassNode cn, MethodNode m)
        throws ClassNotFoundException
    {
        Type returnType = Type.getReturnType(m.desc);
        // The return type can be a primitive (double, long, etc.),
        // an array, an object, or void.
        InsnList ilist = new InsnList();
        // One copy of the Any is read, and the other stays under the result, which the return
        // instructions allow.
        ilist.add(new InsnNode(Opcodes.DUP));

        switch (returnType.getSort())
        {
        case Type.VOID:
            ilist.add(new InsnNode(Opcodes.POP));
            ilist.add(new InsnNode(Opcodes.RETURN));
            break;
        case Type.BOOLEAN:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readBoolean",
                    "()Z"));
            ilist.add(new InsnNode(Opcodes.IRETURN));
            break;
        case Type.CHAR:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readChar",
                    "()C"));
            ilist.add(new InsnNode(Opcodes.IRETURN));
            break;
        case Type.BYTE:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readByte",
                    "()B"));
            ilist.add(new InsnNode(Opcodes.IRETURN));
            break;
        case Type.SHORT:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readShort",
                    "()S"));
            ilist.add(new InsnNode(Opcodes.IRETURN));
            break;
        case Type.INT:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readInt",
                    "()I"));
            ilist.add(new InsnNode(Opcodes.IRETURN));
            break;
        case Type.FLOAT:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readFloat",
                    "()F"));
            ilist.add(new InsnNode(Opcodes.FRETURN));
            break;
        case Type.LONG:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readLong",
                    "()J"));
                ilist.add(new InsnNode(Opcodes.LRETURN));
            break;
        case Type.DOUBLE:
            ilist.add(
                new MethodInsnNode(
                    Opcodes.INVOKEVIRTUAL,
                    "com/lanbeto/platform/Any",
                    "readDouble",
                    "()D"));
            ilist.add(new InsnNode(Opcodes.DRETURN));
            break;
        case Type.ARRAY:
             // Read the array and cast it to the declared array type.
             ilist.add(new MethodInsnNode(
                 Opcodes.INVOKEVIRTUAL,
                 "com/lanbeto/platform/Any",
                 "readObject",
                 "()Ljava/lang/Object;"));
             // readObject returns Object; the cast gives the verifier the declared return type.
             ilist.add(
                 new TypeInsnNode(
                     Opcodes.CHECKCAST,
                     returnType.getInternalName()));
             ilist.add(new InsnNode(Opcodes.ARETURN));
            break;
        case Type.OBJECT:
            ilist.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                "com/lanbeto/platform/Any",
                "readObject",
                "()Ljava/lang/Object;"));

            ilist.add(
                new TypeInsnNode(
                    Opcodes.CHECKCAST,
                    returnType.getInternalName()));
            ilist.add(new InsnNode(Opcodes.ARETURN));
            break;
        default:
            break;
        }
        return ilist;
    }

    /**
     * Method wrapper that simply delegates the operation to
     * the synthetic method for the method denoted by the parameter m
     * and returns its result.
     * @param cn ClassNode for class being enhanced.
     * @param m Method node whose instruction list is to be wrapped.
     * @return InsnList representing the wrapper.
     */
    private static InsnList localInvoke(
        ClassNode cn,
        MethodNode m)
    {
        InsnList retlist = new InsnList();

        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int lvar = 1;
        for (Type t : Type.getArgumentTypes(m.desc))
        {
            // getOpcode maps ILOAD to the load that fits the type (LLOAD, DLOAD, ALOAD and so on),
            // and lvar advances by 2 for long and double.
            retlist.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), lvar));
            lvar += t.getSize();
        }
        // invokespecial calls cn's own synthetic body directly, never a subclass override.
        retlist.add(
            new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                cn.name,
                ClassLoader.syntheticMethodName(m.name),
                m.desc));

        Type t = Type.getReturnType(m.desc);
        // For a void method this maps to RETURN.
        retlist.add(new InsnNode(t.getOpcode(Opcodes.IRETURN)));
        return retlist;
    }

    /**
     * Generates the instructions for code that creates the shared memory object and
     * assigns it to the synthetic $m_objectReference field.
     * <pre>
     * this.$m_objectReference = NativeRuntime.createSMObject(this.getClass().getName());
     * </pre>
     * @param cn Class node for the class being enhanced.
     * @return An instruction list performing the creation.
     */
    static InsnList callCreateObject(ClassNode cn)
    {
        InsnList retlist = new InsnList();
        // Two this references are pushed: one for getClass and one kept for the final putfield.
        // getClass yields the runtime class, so a subclass instance is created under the subclass
        // name.
        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        retlist.add(new VarInsnNode(Opcodes.ALOAD, 0));
        retlist.add(new MethodInsnNode(
            Opcodes.INVOKEVIRTUAL,
            "java/lang/Object",
            "getClass",
            "()Ljava/lang/Class;"));
        retlist.add(
            new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                "java/lang/Class",
                "getName",
                "()Ljava/lang/String;"));
        retlist.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "createSMObject",
                "(Ljava/lang/String;)[B"));
        retlist.add(
            new FieldInsnNode(
                Opcodes.PUTFIELD,
                cn.name,
                "$m_objectReference",
                "[B"));
        return retlist;
    }

    /**
     * Generates an equals() method that delegates to ManagedObject.
     * <pre>
     *     aload_0
     *     aload_1
     *     invokestatic com/lanbeto/platform/ManagedObject.equals(Ljava/lang/Object;Ljava/lang/Object;)Z
     *     ireturn
     * </pre>
     */
    static MethodNode generateEquals(ClassNode cn)
    {
        MethodNode mn = new MethodNode(
            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
            "equals",
            "(Ljava/lang/Object;)Z",
            null, // signature;
            null); // exception classes);
        InsnList il = mn.instructions;
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/ManagedObject",
                "equals",
                "(Ljava/lang/Object;Ljava/lang/Object;)Z"));

        il.add(new InsnNode(Opcodes.IRETURN));

        // At most this and the argument are on the stack, and they are also the only two locals.
        mn.maxStack = 2;
        mn.maxLocals = 2;
        return mn;
    }

    /**
     * Generates a hashCode() method that delegates to ManagedObject.
     * <pre>
     *     aload_0
     *     invokestatic com/lanbeto/platform/ManagedObject.hashCode(Ljava/lang/Object;)I
     *     ireturn
     * </pre>
     */
    static MethodNode generateHashCode(ClassNode cn)
    {
        MethodNode mn = new MethodNode(
            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
            "hashCode",
            "()I",
            null, // signature;
            null); // exception classes);
        InsnList il = mn.instructions;
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/ManagedObject",
                "hashCode",
                "(Ljava/lang/Object;)I"));

        il.add(new InsnNode(Opcodes.IRETURN));

        mn.maxStack = 1;
        mn.maxLocals = 1;
        return mn;
    }

    /**
     * Generates the $isLocal() method, which caches the object locality
     * in the $m_locality field.
     * <pre>
     * if ($m_locality == 0 || ($m_locality &amp; 4) == 4)
     * {
     *      $m_locality = NativeRuntime.locality($m_objectReference);
     * }
     * return $m_locality == 0 || ($m_locality &amp; 1) == 1;
     * </pre>
     */
    static MethodNode generateIsLocal(ClassNode cn)
    {
        MethodNode mn = new MethodNode(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PUBLIC,
                                       "$isLocal",
                                       "()Z",
                                       null,  // Signature
                                       null); // Exceptions
        InsnList il = mn.instructions;

        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new FieldInsnNode(
                   Opcodes.GETFIELD,
                   cn.name,
                   "$m_locality",
                   "B"));
        // A $m_locality of 0 means the value has not been fetched yet. A fetched value is kept
        // unless bit value 4 is set, in which case every call fetches again. For example, 5 is
        // re-fetched on each call and returns true, 2 stays cached and returns false, and a fetch
        // that yields 0 returns true.
        LabelNode getLocality = new LabelNode();

        // if the locality is not yet known, fetch it
        il.add(new JumpInsnNode(Opcodes.IFEQ, getLocality));

        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new FieldInsnNode(
                   Opcodes.GETFIELD,
                   cn.name,
                   "$m_locality",
                   "B"));
        il.add(new InsnNode(Opcodes.ICONST_4));
        il.add(new InsnNode(Opcodes.IAND));
        il.add(new InsnNode(Opcodes.ICONST_4));

        // use the cached locality unless bit 4 is set
        LabelNode checkLocality = new LabelNode();
        il.add(new JumpInsnNode(Opcodes.IF_ICMPNE, checkLocality));

        il.add(getLocality);

        // this is pushed before the fetch so that putfield finds its object under the fetched
        // byte.
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));

        il.add(new VarInsnNode(Opcodes.ALOAD, 0));

        il.add(new FieldInsnNode(
                   Opcodes.GETFIELD,
                   cn.name,
                   "$m_objectReference",
                   "[B"));

        il.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "locality",
                "([B)B"));

        il.add(new FieldInsnNode(
                   Opcodes.PUTFIELD,
                   cn.name,
                   "$m_locality",
                   "B"));

        // the locality field is now set; compute the return value.
        il.add(checkLocality);

        il.add(new VarInsnNode(Opcodes.ALOAD, 0));

        il.add(new FieldInsnNode(
                   Opcodes.GETFIELD,
                   cn.name,
                   "$m_locality",
                   "B"));

        LabelNode returnTrue = new LabelNode();
        il.add(new JumpInsnNode(Opcodes.IFEQ, returnTrue));

        il.add(new VarInsnNode(Opcodes.ALOAD, 0));

        il.add(new FieldInsnNode(
                   Opcodes.GETFIELD,
                   cn.name,
                   "$m_locality",
                   "B"));

        il.add(new InsnNode(Opcodes.ICONST_1));
        il.add(new InsnNode(Opcodes.IAND));

        il.add(new InsnNode(Opcodes.ICONST_1));

        LabelNode returnFalse = new LabelNode();
        il.add(new JumpInsnNode(Opcodes.IF_ICMPNE, returnFalse));

        il.add(returnTrue);

        il.add(new InsnNode(Opcodes.ICONST_1));

        il.add(new InsnNode(Opcodes.IRETURN));

        il.add(returnFalse);

        il.add(new InsnNode(Opcodes.ICONST_0));

        il.add(new InsnNode(Opcodes.IRETURN));

        // At most two words are on the stack (this and a byte, or a byte and a constant), and the
        // only local is this.
        mn.maxStack = 2;
        mn.maxLocals = 1;
        return mn;
    }

    /**
     * Generate code to setup necessary parameters and perform a remote invocation
     * of a method on a remote object.
     */
    private InsnList remoteInvoke(
        TypeDescriptor td,
        ClassNode cn,
        MethodNode m,
        MethodDescriptor md)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();

        // aload_0
        callList.add(new VarInsnNode(Opcodes.ALOAD, 0));

        // Push the domain ID
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opDomainId)));

        // Push the optype ID
        callList.add(new LdcInsnNode(Integer.valueOf(md.m_opTypeId)));

        // Instantiate the AnyBuffer object
        callList.add(new TypeInsnNode(Opcodes.NEW,  "com/lanbeto/platform/AnyBuffer"));
        callList.add(new InsnNode(Opcodes.DUP));
        callList.add(
            new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                "com/lanbeto/platform/AnyBuffer",
                "<init>",
                "()V"));

        // Marshall the parameters
        callList.add(marshallParameters(cn, m));

        // Send the AnyBuffer
        String twoWayInvocationMethod;

        // Both send variants share a descriptor and return the reply Any that unmarshallReturn
        // reads.
        if (!md.m_pinned)
        {
            twoWayInvocationMethod = "sendTwoWay";
        }
        else
        {
            // Pinned operations use a separate native entry point.
            twoWayInvocationMethod = "sendPinnedTwoWay";
        }
        callList.add(
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                twoWayInvocationMethod,
                "(Ljava/lang/Object;IILcom/lanbeto/platform/AnyBuffer;)Lcom/lanbeto/platform/Any;"));


        return callList;
    }

    /**
     * Generate the code to throw an exception for the wrapped method.
     * <pre>
     * new java/lang/UnsupportedOperationException
     * dup
     * ldc message
     * invokespecial java/lang/UnsupportedOperationException(Ljava/lang/String;)V
     * athrow
     * </pre>
     * @param cn Class node containing the method.
     * @param m Method being enhanced to throw unsupported exception.
     * @return Code to add to the method.
     * @throws ClassNotFoundException Parameter type not found.
     */
    private InsnList throwUnsupported(
        ClassNode cn,
        MethodNode m)
        throws ClassNotFoundException
    {
        InsnList callList = new InsnList();

        // Create the UnsupportedOperationException object
        callList.add(
            new TypeInsnNode(
                Opcodes.NEW,
                "java/lang/UnsupportedOperationException"));
        callList.add(new InsnNode(Opcodes.DUP));

        // Create the error string
        String message = "Method " + cn.name + '#' + m.name + "() cannot be invoked on a remote node";
        // The return type is reported first; otherwise only the first non-dispatchable parameter
        // is named. If every type is dispatchable, the message carries no reason.
        if (isDispatchableType(Type.getReturnType(m.desc)))
        {
            parmLoop: for (Type typ : Type.getArgumentTypes(m.desc))
            {
                if (!isDispatchableType(typ))
                {
                    message += " due to an unsupported parameter (of type ";
                    message += typ.toString();
                    message += ").";
                    break parmLoop;
                }
            }
        }
        else
        {
            message += " due to an unsupported return type (";
            message += Type.getReturnType(m.desc).toString();
            message += ").";
        }

        // Add in the error message as a constant
        callList.add(new LdcInsnNode(message));

        // Call the exception constructor
        callList.add(
            new MethodInsnNode(
                Opcodes.INVOKESPECIAL,
                "java/lang/UnsupportedOperationException",
                "<init>",
                "(Ljava/lang/String;)V"));

        // Throw the exception
        callList.add(new InsnNode(Opcodes.ATHROW));

        return callList;
    }

    /**
     * Tests if a method is distribution safe (do the parameters
     * and the return type make it safe to call remotely).
     * @param m Method to test for remote invocation.
     * @return True if the parameters are distribution safe,
     *         false if they are not.
     */
    private boolean useDistribution(MethodNode m)
        throws ClassNotFoundException
    {
        // Check the return types
        if (!isDispatchableType(Type.getReturnType(m.desc)))
        {
            return false;
        }

        // Check the parameter types to see if they can be marshalled
        for (Type typ : Type.getArgumentTypes(m.desc))
        {
            if (!isDispatchableType(typ))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isDispatchableType(Type typ)
        throws ClassNotFoundException
    {
        assert m_classLoader != null;
        return m_classLoader.isDispatchableType(typ);
    }

    /**
     * Returns the method in NativeRuntime to call based on
     * the type in a field descriptor.
     * <p>
     * @param fdesc Descriptor containing the data type to be retrieved.
     * @return Method to invoke to retrieve the value.
     */
    private static AbstractInsnNode findGetterMethod(FieldDescriptor fdesc)
    {
        assert fdesc.m_signature.length() > 0;
        assert !fdesc.m_byReference;

        String className = "com/lanbeto/platform/NativeRuntime";

        char leadCh = fdesc.m_signature.charAt(0);
        switch (leadCh)
        {
        case 'Z': // boolean is retrieved as an int
        case 'B': // byte is retrieved as an int
        case 'C': // char is retrieved as an int
        case 'S': // short is retrieved as an int
        case 'I':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getInteger",
                "([BJ)I");
        case 'F':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getFloat",
                "([BJ)F");
        case 'D':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getDouble",
                "([BJ)D");
        case 'J':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getLong",
                "([BJ)J");
        case 'L':
            return findReferenceGetter(fdesc);
        case '[':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getReference",
                "([BJ)Ljava/lang/Object;");
        default:
            break;
        }

        throw new AssertionError(
            "Failed to find a getter for type " + fdesc.m_signature);
    }

    /**
     * Finds an appropriate getter for object fields.
     */
    private static AbstractInsnNode findReferenceGetter(FieldDescriptor fdesc)
    {
        String className = "com/lanbeto/platform/NativeRuntime";

        // By-value fields use the serializable getter, autobox types use
        // the matching autobox getter, and everything else (including
        // strings) uses the reference getter.
        String fieldType = fdesc.m_signature;
        // By-value is tested first, so a by-value field of a boxed type still uses
        // getSerializable.
        if (fdesc.m_byValue)
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getSerializable",
                "([BJ)Ljava/lang/Object;");
        }
        else if (fieldType.equals("Ljava/lang/String;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getReference",
                "([BJ)Ljava/lang/Object;");
        }
        else if (fieldType.equals("Ljava/lang/Boolean;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getBooleanRef",
                "([BJ)Ljava/lang/Boolean;");
        }
        else if (fieldType.equals("Ljava/lang/Byte;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getByteRef",
                "([BJ)Ljava/lang/Byte;");
        }
        else if (fieldType.equals("Ljava/lang/Character;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getCharacterRef",
                "([BJ)Ljava/lang/Character;");
        }
        else if (fieldType.equals("Ljava/lang/Short;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getShortRef",
                "([BJ)Ljava/lang/Short;");
        }
        else if (fieldType.equals("Ljava/lang/Integer;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getIntegerRef",
                "([BJ)Ljava/lang/Integer;");
        }
        else if (fieldType.equals("Ljava/lang/Long;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getLongRef",
                "([BJ)Ljava/lang/Long;");
        }
        else if (fieldType.equals("Ljava/lang/Float;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getFloatRef",
                "([BJ)Ljava/lang/Float;");
        }
        else if (fieldType.equals("Ljava/lang/Double;"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getDoubleRef",
                "([BJ)Ljava/lang/Double;");
        }
        return new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/NativeRuntime",
            "getReference",
            "([BJ)Ljava/lang/Object;");
    }

    /**
     * Returns the method in NativeRuntime to call based on
     * the type in a field descriptor.
     * <p>
     * @param fdesc Descriptor containing the data type to be stored.
     * @param fieldType Type of the field to be stored.
     * @return Method to invoke to store the value.
     */
    private static AbstractInsnNode findSetterMethod(
        FieldDescriptor fdesc,
        Type fieldType)
    {
        assert fdesc != null;
        assert fieldType.getDescriptor().length() > 0;

        String className = "com/lanbeto/platform/NativeRuntime";

        char leadCh = fieldType.getDescriptor().charAt(0);
        switch (leadCh)
        {
        case 'Z':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setBoolean",
                "(Z[BJ)V");
        case 'B':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setByte",
                "(B[BJ)V");
        case 'C':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setChar",
                "(C[BJ)V");
        case 'S':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setShort",
                "(S[BJ)V");
        case 'I':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setInteger",
                "(I[BJ)V");
        case 'F':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setFloat",
                "(F[BJ)V");
        case 'D':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setDouble",
                "(D[BJ)V");
        case 'J':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setLong",
                "(J[BJ)V");
        case 'L':
            // As in the getter, by-value wins over the boxed-type setters.
            if (fdesc.m_byValue)
            {
                return new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "setSerializable",
                    "(Ljava/lang/Object;[BJ)V");
            }
            // findReferenceSetter compares internal names such as java/lang/String, not
            // descriptors.
            return findReferenceSetter(fieldType.getInternalName());
        case '[':
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setReference",
                "(Ljava/lang/Object;[BJ)V");
        default:
            break;
        }

        throw new AssertionError("Illegal setter type signature " + fieldType.getDescriptor());
    }

    /**
     * Finds an appropriate setter for object fields.
     */
    private static MethodInsnNode findReferenceSetter(String fieldType)
    {
        String className = "com/lanbeto/platform/NativeRuntime";
        if (fieldType.equals("java/lang/String"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setReference",
                "(Ljava/lang/Object;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Boolean"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setBooleanRef",
                "(Ljava/lang/Boolean;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Byte"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setByteRef",
                "(Ljava/lang/Byte;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Character"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setCharacterRef",
                "(Ljava/lang/Character;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Short"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setShortRef",
                "(Ljava/lang/Short;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Integer"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setIntegerRef",
                "(Ljava/lang/Integer;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Long"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setLongRef",
                "(Ljava/lang/Long;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Float"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setFloatRef",
                "(Ljava/lang/Float;[BJ)V");
        }
        else if (fieldType.equals("java/lang/Double"))
        {
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setDoubleRef",
                "(Ljava/lang/Double;[BJ)V");
        }
        return new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            "com/lanbeto/platform/NativeRuntime",
            "setReference",
            "(Ljava/lang/Object;[BJ)V");
    }

    /**
     * Returns the method in NativeRuntime to call based on
     * the array instruction being replaced.
     * <p>
     * @param fdesc Descriptor containing the data type to be retrieved.
     * @param insn The array load, store or length instruction.
     * @return Method to invoke to access the array.
     */
    private static AbstractInsnNode findArrayMethod(
        FieldDescriptor fdesc,
        AbstractInsnNode insn)
    {
        String className = "com/lanbeto/platform/NativeRuntime";

        switch (insn.getOpcode())
        {
        // Every accessor takes the byte[], the long slot, the int[] of intermediate indices and
        // the final index. Stores add the value last, in the same order the original operands were
        // pushed.
        case Opcodes.IALOAD:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getIntArray",
                "([BJ[II)I");
        // baload also serves boolean arrays, so boolean[] fields go through getByteArray and, for
        // bastore, setByteArray.
        case Opcodes.BALOAD:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getByteArray",
                "([BJ[II)B");
        case Opcodes.CALOAD:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getCharArray",
                "([BJ[II)C");
        case Opcodes.SALOAD:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getShortArray",
                "([BJ[II)S");
        case Opcodes.FALOAD:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getFloatArray",
                "([BJ[II)F");
        case Opcodes.DALOAD:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getDoubleArray",
                "([BJ[II)D");
        case Opcodes.LALOAD:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getLongArray",
                "([BJ[II)J");
        case Opcodes.AALOAD:
            if (fdesc.m_byValue)
            {
                // This is an array of by value data type
                return new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "getSerializableArray",
                    "([BJ[II)Ljava/lang/Object;");
            }
            else
            {
                return new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "getReferenceArray",
                    "([BJ[II)Ljava/lang/Object;");
            }
        case Opcodes.IASTORE:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setIntArray",
                "([BJ[III)V");
        case Opcodes.BASTORE:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setByteArray",
                "([BJ[IIB)V");
        case Opcodes.CASTORE:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setCharArray",
                "([BJ[IIC)V");
        case Opcodes.SASTORE:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setShortArray",
                "([BJ[IIS)V");
        case Opcodes.FASTORE:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setFloatArray",
                "([BJ[IIF)V");
        case Opcodes.DASTORE:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setDoubleArray",
                "([BJ[IID)V");
        case Opcodes.LASTORE:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "setLongArray",
                "([BJ[IIJ)V");
        case Opcodes.AASTORE:
            if (fdesc.m_byValue)
            {
                // This is an array of by value data
                return new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "setSerializableArray",
                    "([BJ[IILjava/lang/Object;)V");
            }
            else
            {
                // This is an array of by reference data
                return new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    "com/lanbeto/platform/NativeRuntime",
                    "setReferenceArray",
                    "([BJ[IILjava/lang/Object;)V");
            }
        // arraylength has no final index.
        case Opcodes.ARRAYLENGTH:
            return new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/NativeRuntime",
                "getArrayLength",
                "([BJ[I)I");
        }

        // Only opcodes accepted by isArrayInstruction are passed in here.
        throw new Error("Unknown op code " + insn.getOpcode() + " passed to findArrayMethod.");
    }

    /**
     * Rewrites call sites to Runtime#exit(int) or System#exit(int)
     * to call Shutdown#exit.
     */
    static void rewriteExit(
        InsnList ilist,
        MethodInsnNode invokeInstr)
    {
        String shutdownSignature;
        if (invokeInstr.owner.equals("java/lang/Runtime"))
        {
            // Runtime.exit is invokevirtual on a Runtime receiver. The static replacement takes
            // that receiver as its first argument, so the stack is consumed unchanged. System.exit
            // is already static with (I)V.
            shutdownSignature = "(Ljava/lang/Runtime;I)V";
        }
        else if (invokeInstr.owner.equals("java/lang/System"))
        {
            shutdownSignature = "(I)V";
        }
        else
        {
            // Unknown exit call, ignore it
            return;
        }
        if (ClassLoader.m_traceDebugFilter)
        {
            ClassLoader.traceMsgDebug(
                "Replacing call to " + invokeInstr.owner + "#" +
                invokeInstr.name);
        }
        // set swaps the node in place, so the next instruction saved by scanMethod stays valid.
        ilist.set(
            invokeInstr,
            new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                "com/lanbeto/platform/Shutdown",
                "exit",
                shutdownSignature));
    }
}
