/*
 * Builds the inputs for the upgrade integration tests and runs the tool on them. Cls wraps an ASM
 * ClassWriter whose chainable methods add annotations, fields and methods to a version 17 class,
 * and jar finishes each Cls and stores its bytes as one JAR entry. upgrade and java start a
 * separate JVM from the running java.home in a given directory, merge stderr into stdout and
 * return the exit status with the full output as a Run. All members of a Cls must be added before
 * it is passed to jar.
 */
package com.lanbeto.astupgrade;

import static org.objectweb.asm.Opcodes.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

/**
 * Test fixtures: small class files written with ASM, JAR directories, and runs of upgrade.jar.
 */
final class Fixtures
{
    static final String OBJECT = "java/lang/Object";
    static final String SER = "java/io/Serializable";
    static final String TRIGGER = "com/lanbeto/platform/ObjectMismatchTrigger";
    /**
     * Resolved against the test's own working directory when the class loads, so child processes
     * running in temp directories still find the tool.
     */
    static final Path JAR = Paths.get("target/upgrade.jar").toAbsolutePath();

    /** One class file being written. */
    static final class Cls
    {
        final String name;
        /**
         * Flags 0 means ASM computes neither stack sizes nor frames, which is why method passes
         * visitMaxs itself.
         */
        final ClassWriter cw = new ClassWriter(0);

        /**
         * The class header is written here, so every later call adds members to this class; names
         * are internal, slash-separated names.
         */
        Cls(String name, String superName, String... interfaces)
        {
            this.name = name;
            cw.visit(V17, ACC_PUBLIC | ACC_SUPER, name, null, superName, interfaces);
        }

        Cls managed()
        {
            cw.visitAnnotation("Lcom/lanbeto/platform/annotation/Managed;", true).visitEnd();
            return this;
        }

        /**
         * Each array element is visited with a null name, as ASM requires for values inside an
         * annotation array.
         */
        Cls key(String keyName, String... fields)
        {
            AnnotationVisitor av = cw.visitAnnotation("Lcom/lanbeto/platform/annotation/Key;", true);
            av.visit("name", keyName);
            AnnotationVisitor array = av.visitArray("fields");
            for (String field : fields)
            {
                array.visit(null, field);
            }
            array.visitEnd();
            av.visitEnd();
            return this;
        }

        /** A null value gives a serialVersionUID set at run time (no constant). */
        Cls svuid(Long value)
        {
            // With a null value no ConstantValue attribute is written, so the tool sees the field
            // but no constant UID.
            return field(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, "serialVersionUID", "J", value);
        }

        Cls field(String fieldName, String desc)
        {
            return field(0, fieldName, desc, null);
        }

        Cls field(int access, String fieldName, String desc, Object value)
        {
            cw.visitField(access, fieldName, desc, null, value).visitEnd();
            return this;
        }

        Cls method(String methodName)
        {
            // The body is a lone RETURN; visitMaxs(0, 1) declares no stack and one local slot for
            // this.
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, methodName, "()V", null, null);
            mv.visitCode();
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 1);
            mv.visitEnd();
            return this;
        }
    }

    static Cls cls(String name, String superName, String... interfaces)
    {
        return new Cls(name, superName, interfaces);
    }

    /** A @Managed class extending Object. */
    static Cls managed(String name, String... interfaces)
    {
        return cls(name, OBJECT, interfaces).managed();
    }

    /** An enum with the given constants (fields only: the tool reads declarations). */
    static Cls enumOf(String name, String... constants)
    {
        Cls c = cls(name, "java/lang/Enum");
        for (String constant : constants)
        {
            // Only the constant fields are emitted, with no values() method or static initializer,
            // so the class is fit for reading, not loading.
            c.field(ACC_PUBLIC | ACC_STATIC | ACC_FINAL | ACC_ENUM, constant, "L" + name + ";", null);
        }
        return c;
    }

    /** Writes dir/jarName holding the classes; returns dir. */
    static Path jar(Path dir, String jarName, Cls... classes) throws IOException
    {
        Files.createDirectories(dir);
        try (OutputStream out = Files.newOutputStream(dir.resolve(jarName));
             JarOutputStream jar = new JarOutputStream(out))
        {
            for (Cls c : classes)
            {
                // visitEnd closes the class before its bytes are taken.
                c.cw.visitEnd();
                // The entry path is the internal name plus .class, e.g. app/K.class.
                jar.putNextEntry(new JarEntry(c.name + ".class"));
                jar.write(c.cw.toByteArray());
            }
        }
        // Returns the directory, not the JAR, so callers resolve jarName themselves as AuditGateIT
        // does.
        return dir;
    }

    record Run(int exit, String out)
    {
        int count(String text)
        {
            // A limit of -1 keeps trailing empty strings, so pieces minus one equals the
            // occurrences: splitting "aXbX" on "X" gives a, b and an empty string, a count of 2.
            return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
        }
    }

    /** Runs `java -jar target/upgrade.jar args` in dir. */
    static Run upgrade(Path dir, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("-jar", JAR.toString()));
        cmd.addAll(Arrays.asList(args));
        return java(dir, cmd);
    }

    static Run java(Path dir, List<String> args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        cmd.addAll(args);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills the pipe cannot stall the test.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    private Fixtures()
    {
    }
}
