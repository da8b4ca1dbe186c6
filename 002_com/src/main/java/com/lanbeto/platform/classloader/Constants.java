package com.lanbeto.platform.classloader;

/**
 * Shared constants and class-file access-flag tests of the class loader.
 * Type names are in dotted Java form.
 */
public class Constants
{
    /**
     * The wrapper types of the eight primitives.
     */
    public static final String[] AutoboxTypes =
    {
        "java.lang.Boolean",
        "java.lang.Byte",
        "java.lang.Character",
        "java.lang.Short",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Double"
    };

    /**
     * Non-managed object types a managed field may have.
     */
    public static final String[] LegalManagedTypes =
    {
        "java.lang.String",
        "java.util.Date",
        "java.lang.Boolean",
        "java.lang.Byte",
        "java.lang.Character",
        "java.lang.Short",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Double"
    };

    /**
     * Package prefixes loaded by the parent loader, never transformed.
     * com.lanbeto.platform. itself is not one: ManagedMarker, ManagedObject
     * and NativeRuntime must be defined by the platform loader.
     */
    public static final String[] DefaultSystemPackages =
    {
        "java.",
        "javax.",
        "jdk.",
        "sun.",
        "com.sun.",
        "org.objectweb.asm.",
        "com.lanbeto.platform.classloader.",
        "com.lanbeto.platform.typedescriptor."
    };

    /**
     * Name of the static synthetic map field kept for a @ByReference field.
     */
    public static String getRefMapName(final String fieldName)
    {
        return "$" + fieldName + "RefMap";
    }

    // Convenience methods (class file access flag checks)
    public static boolean isFinal(final int access)
    {
        return ((access & 0x0010) != 0);
    }

    public static boolean isStatic(final int access)
    {
        return ((access & 0x0008) != 0);
    }

    public static boolean isSynthetic(final int access)
    {
        return ((access & 0x1000) != 0);
    }

    public static boolean isNative(final int access)
    {
        return ((access & 0x0100) != 0);
    }

    public static boolean isAbstract(final int access)
    {
        return ((access & 0x0400) != 0);
    }

    public static boolean isPrivate(final int access)
    {
        return ((access & 0x0002) != 0);
    }

    public static boolean isInterface(final int access)
    {
        return ((access & 0x0200) != 0);
    }

    public static boolean isTransient(final int access)
    {
        return ((access & 0x0080) != 0);
    }

    /**
     * Operand stack words popped by each opcode, from the JVM specification.
     * -1 marks a count that depends on the operand (field stores,
     * multianewarray) or an invoke, which CodeFactory works out itself.
     */
    public static final int[] CONSUME_STACK =
    {
         0, //   0 NOP
         0, //   1 ACONST_NULL
         0, //   2 ICONST_M1
         0, //   3 ICONST_0
         0, //   4 ICONST_1
         0, //   5 ICONST_2
         0, //   6 ICONST_3
         0, //   7 ICONST_4
         0, //   8 ICONST_5
         0, //   9 LCONST_0
         0, //  10 LCONST_1
         0, //  11 FCONST_0
         0, //  12 FCONST_1
         0, //  13 FCONST_2
         0, //  14 DCONST_0
         0, //  15 DCONST_1
         0, //  16 BIPUSH
         0, //  17 SIPUSH
         0, //  18 LDC
         0, //  19 LDC_W
         0, //  20 LDC2_W
         0, //  21 ILOAD
         0, //  22 LLOAD
         0, //  23 FLOAD
         0, //  24 DLOAD
         0, //  25 ALOAD
         0, //  26 ILOAD_0
         0, //  27 ILOAD_1
         0, //  28 ILOAD_2
         0, //  29 ILOAD_3
         0, //  30 LLOAD_0
         0, //  31 LLOAD_1
         0, //  32 LLOAD_2
         0, //  33 LLOAD_3
         0, //  34 FLOAD_0
         0, //  35 FLOAD_1
         0, //  36 FLOAD_2
         0, //  37 FLOAD_3
         0, //  38 DLOAD_0
         0, //  39 DLOAD_1
         0, //  40 DLOAD_2
         0, //  41 DLOAD_3
         0, //  42 ALOAD_0
         0, //  43 ALOAD_1
         0, //  44 ALOAD_2
         0, //  45 ALOAD_3
         2, //  46 IALOAD
         2, //  47 LALOAD
         2, //  48 FALOAD
         2, //  49 DALOAD
         2, //  50 AALOAD
         2, //  51 BALOAD
         2, //  52 CALOAD
         2, //  53 SALOAD
         1, //  54 ISTORE
         2, //  55 LSTORE
         1, //  56 FSTORE
         2, //  57 DSTORE
         1, //  58 ASTORE
         1, //  59 ISTORE_0
         1, //  60 ISTORE_1
         1, //  61 ISTORE_2
         1, //  62 ISTORE_3
         2, //  63 LSTORE_0
         2, //  64 LSTORE_1
         2, //  65 LSTORE_2
         2, //  66 LSTORE_3
         1, //  67 FSTORE_0
         1, //  68 FSTORE_1
         1, //  69 FSTORE_2
         1, //  70 FSTORE_3
         2, //  71 DSTORE_0
         2, //  72 DSTORE_1
         2, //  73 DSTORE_2
         2, //  74 DSTORE_3
         1, //  75 ASTORE_0
         1, //  76 ASTORE_1
         1, //  77 ASTORE_2
         1, //  78 ASTORE_3
         3, //  79 IASTORE
         4, //  80 LASTORE
         3, //  81 FASTORE
         4, //  82 DASTORE
         3, //  83 AASTORE
         3, //  84 BASTORE
         3, //  85 CASTORE
         3, //  86 SASTORE
         1, //  87 POP
         2, //  88 POP2
         1, //  89 DUP
         2, //  90 DUP_X1
         3, //  91 DUP_X2
         2, //  92 DUP2
         3, //  93 DUP2_X1
         4, //  94 DUP2_X2
         2, //  95 SWAP
         2, //  96 IADD
         4, //  97 LADD
         2, //  98 FADD
         4, //  99 DADD
         2, // 100 ISUB
         4, // 101 LSUB
         2, // 102 FSUB
         4, // 103 DSUB
         2, // 104 IMUL
         4, // 105 LMUL
         2, // 106 FMUL
         4, // 107 DMUL
         2, // 108 IDIV
         4, // 109 LDIV
         2, // 110 FDIV
         4, // 111 DDIV
         2, // 112 IREM
         4, // 113 LREM
         2, // 114 FREM
         4, // 115 DREM
         1, // 116 INEG
         2, // 117 LNEG
         1, // 118 FNEG
         2, // 119 DNEG
         2, // 120 ISHL
         3, // 121 LSHL
         2, // 122 ISHR
         3, // 123 LSHR
         2, // 124 IUSHR
         3, // 125 LUSHR
         2, // 126 IAND
         4, // 127 LAND
         2, // 128 IOR
         4, // 129 LOR
         2, // 130 IXOR
         4, // 131 LXOR
         0, // 132 IINC
         1, // 133 I2L
         1, // 134 I2F
         1, // 135 I2D
         2, // 136 L2I
         2, // 137 L2F
         2, // 138 L2D
         1, // 139 F2I
         1, // 140 F2L
         1, // 141 F2D
         2, // 142 D2I
         2, // 143 D2L
         2, // 144 D2F
         1, // 145 I2B
         1, // 146 I2C
         1, // 147 I2S
         4, // 148 LCMP
         2, // 149 FCMPL
         2, // 150 FCMPG
         4, // 151 DCMPL
         4, // 152 DCMPG
         1, // 153 IFEQ
         1, // 154 IFNE
         1, // 155 IFLT
         1, // 156 IFGE
         1, // 157 IFGT
         1, // 158 IFLE
         2, // 159 IF_ICMPEQ
         2, // 160 IF_ICMPNE
         2, // 161 IF_ICMPLT
         2, // 162 IF_ICMPGE
         2, // 163 IF_ICMPGT
         2, // 164 IF_ICMPLE
         2, // 165 IF_ACMPEQ
         2, // 166 IF_ACMPNE
         0, // 167 GOTO
         0, // 168 JSR
         0, // 169 RET
         1, // 170 TABLESWITCH
         1, // 171 LOOKUPSWITCH
         1, // 172 IRETURN
         2, // 173 LRETURN
         1, // 174 FRETURN
         2, // 175 DRETURN
         1, // 176 ARETURN
         0, // 177 RETURN
         0, // 178 GETSTATIC
        -1, // 179 PUTSTATIC
         1, // 180 GETFIELD
        -1, // 181 PUTFIELD
        -1, // 182 INVOKEVIRTUAL
        -1, // 183 INVOKESPECIAL
        -1, // 184 INVOKESTATIC
        -1, // 185 INVOKEINTERFACE
        -1, // 186 INVOKEDYNAMIC
         0, // 187 NEW
         1, // 188 NEWARRAY
         1, // 189 ANEWARRAY
         1, // 190 ARRAYLENGTH
         1, // 191 ATHROW
         1, // 192 CHECKCAST
         1, // 193 INSTANCEOF
         1, // 194 MONITORENTER
         1, // 195 MONITOREXIT
         0, // 196 WIDE
        -1, // 197 MULTIANEWARRAY
         1, // 198 IFNULL
         1, // 199 IFNONNULL
         0, // 200 GOTO_W
         0, // 201 JSR_W
    };

    /**
     * Operand stack words pushed by each opcode, from the JVM specification.
     * -1 marks a count that depends on the operand (field reads) or an
     * invoke, which CodeFactory works out itself.
     */
    public static final int[] PRODUCE_STACK =
    {
         0, //   0 NOP
         1, //   1 ACONST_NULL
         1, //   2 ICONST_M1
         1, //   3 ICONST_0
         1, //   4 ICONST_1
         1, //   5 ICONST_2
         1, //   6 ICONST_3
         1, //   7 ICONST_4
         1, //   8 ICONST_5
         2, //   9 LCONST_0
         2, //  10 LCONST_1
         1, //  11 FCONST_0
         1, //  12 FCONST_1
         1, //  13 FCONST_2
         2, //  14 DCONST_0
         2, //  15 DCONST_1
         1, //  16 BIPUSH
         1, //  17 SIPUSH
         1, //  18 LDC
         1, //  19 LDC_W
         2, //  20 LDC2_W
         1, //  21 ILOAD
         2, //  22 LLOAD
         1, //  23 FLOAD
         2, //  24 DLOAD
         1, //  25 ALOAD
         1, //  26 ILOAD_0
         1, //  27 ILOAD_1
         1, //  28 ILOAD_2
         1, //  29 ILOAD_3
         2, //  30 LLOAD_0
         2, //  31 LLOAD_1
         2, //  32 LLOAD_2
         2, //  33 LLOAD_3
         1, //  34 FLOAD_0
         1, //  35 FLOAD_1
         1, //  36 FLOAD_2
         1, //  37 FLOAD_3
         2, //  38 DLOAD_0
         2, //  39 DLOAD_1
         2, //  40 DLOAD_2
         2, //  41 DLOAD_3
         1, //  42 ALOAD_0
         1, //  43 ALOAD_1
         1, //  44 ALOAD_2
         1, //  45 ALOAD_3
         1, //  46 IALOAD
         2, //  47 LALOAD
         1, //  48 FALOAD
         2, //  49 DALOAD
         1, //  50 AALOAD
         1, //  51 BALOAD
         1, //  52 CALOAD
         1, //  53 SALOAD
         0, //  54 ISTORE
         0, //  55 LSTORE
         0, //  56 FSTORE
         0, //  57 DSTORE
         0, //  58 ASTORE
         0, //  59 ISTORE_0
         0, //  60 ISTORE_1
         0, //  61 ISTORE_2
         0, //  62 ISTORE_3
         0, //  63 LSTORE_0
         0, //  64 LSTORE_1
         0, //  65 LSTORE_2
         0, //  66 LSTORE_3
         0, //  67 FSTORE_0
         0, //  68 FSTORE_1
         0, //  69 FSTORE_2
         0, //  70 FSTORE_3
         0, //  71 DSTORE_0
         0, //  72 DSTORE_1
         0, //  73 DSTORE_2
         0, //  74 DSTORE_3
         0, //  75 ASTORE_0
         0, //  76 ASTORE_1
         0, //  77 ASTORE_2
         0, //  78 ASTORE_3
         0, //  79 IASTORE
         0, //  80 LASTORE
         0, //  81 FASTORE
         0, //  82 DASTORE
         0, //  83 AASTORE
         0, //  84 BASTORE
         0, //  85 CASTORE
         0, //  86 SASTORE
         0, //  87 POP
         0, //  88 POP2
         2, //  89 DUP
         3, //  90 DUP_X1
         4, //  91 DUP_X2
         4, //  92 DUP2
         5, //  93 DUP2_X1
         6, //  94 DUP2_X2
         2, //  95 SWAP
         1, //  96 IADD
         2, //  97 LADD
         1, //  98 FADD
         2, //  99 DADD
         1, // 100 ISUB
         2, // 101 LSUB
         1, // 102 FSUB
         2, // 103 DSUB
         1, // 104 IMUL
         2, // 105 LMUL
         1, // 106 FMUL
         2, // 107 DMUL
         1, // 108 IDIV
         2, // 109 LDIV
         1, // 110 FDIV
         2, // 111 DDIV
         1, // 112 IREM
         2, // 113 LREM
         1, // 114 FREM
         2, // 115 DREM
         1, // 116 INEG
         2, // 117 LNEG
         1, // 118 FNEG
         2, // 119 DNEG
         1, // 120 ISHL
         2, // 121 LSHL
         1, // 122 ISHR
         2, // 123 LSHR
         1, // 124 IUSHR
         2, // 125 LUSHR
         1, // 126 IAND
         2, // 127 LAND
         1, // 128 IOR
         2, // 129 LOR
         1, // 130 IXOR
         2, // 131 LXOR
         0, // 132 IINC
         2, // 133 I2L
         1, // 134 I2F
         2, // 135 I2D
         1, // 136 L2I
         1, // 137 L2F
         2, // 138 L2D
         1, // 139 F2I
         2, // 140 F2L
         2, // 141 F2D
         1, // 142 D2I
         2, // 143 D2L
         1, // 144 D2F
         1, // 145 I2B
         1, // 146 I2C
         1, // 147 I2S
         1, // 148 LCMP
         1, // 149 FCMPL
         1, // 150 FCMPG
         1, // 151 DCMPL
         1, // 152 DCMPG
         0, // 153 IFEQ
         0, // 154 IFNE
         0, // 155 IFLT
         0, // 156 IFGE
         0, // 157 IFGT
         0, // 158 IFLE
         0, // 159 IF_ICMPEQ
         0, // 160 IF_ICMPNE
         0, // 161 IF_ICMPLT
         0, // 162 IF_ICMPGE
         0, // 163 IF_ICMPGT
         0, // 164 IF_ICMPLE
         0, // 165 IF_ACMPEQ
         0, // 166 IF_ACMPNE
         0, // 167 GOTO
         1, // 168 JSR
         0, // 169 RET
         0, // 170 TABLESWITCH
         0, // 171 LOOKUPSWITCH
         0, // 172 IRETURN
         0, // 173 LRETURN
         0, // 174 FRETURN
         0, // 175 DRETURN
         0, // 176 ARETURN
         0, // 177 RETURN
        -1, // 178 GETSTATIC
         0, // 179 PUTSTATIC
        -1, // 180 GETFIELD
         0, // 181 PUTFIELD
        -1, // 182 INVOKEVIRTUAL
        -1, // 183 INVOKESPECIAL
        -1, // 184 INVOKESTATIC
        -1, // 185 INVOKEINTERFACE
        -1, // 186 INVOKEDYNAMIC
         1, // 187 NEW
         1, // 188 NEWARRAY
         1, // 189 ANEWARRAY
         1, // 190 ARRAYLENGTH
         0, // 191 ATHROW
         1, // 192 CHECKCAST
         1, // 193 INSTANCEOF
         0, // 194 MONITORENTER
         0, // 195 MONITOREXIT
         0, // 196 WIDE
         1, // 197 MULTIANEWARRAY
         0, // 198 IFNULL
         0, // 199 IFNONNULL
         0, // 200 GOTO_W
         1, // 201 JSR_W
    };
}
