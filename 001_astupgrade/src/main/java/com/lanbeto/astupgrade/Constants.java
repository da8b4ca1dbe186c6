/*
 * Holds the shared constants and flag helpers for the upgrade tool. Type names are in the
 * slash-separated internal form used in class files. The headers mark sections of the
 * known-classes resource, and the static methods test single bits of a class file access value.
 */
package com.lanbeto.astupgrade;

class Constants
{
    // Commonly used types
    static final String ObjectType = "java/lang/Object";
    static final String EnumType = "java/lang/Enum";
    static final String SerializableInterfaceType = "java/io/Serializable";
    
    // Special String values
    static final String SerialVersionUIDNotSet = "Not Set";
    
    // AST related strings and types
    static final String ObjectMismatchTriggerInterfaceName = "com.lanbeto.platform.ObjectMismatchTrigger";
    /**
     * The same interface appears twice: in dotted Java form above and in slash-separated internal
     * form here, so either spelling can be compared without converting.
     */
    static final String ObjectMismatchTriggerType = "com/lanbeto/platform/ObjectMismatchTrigger";
    static final String ManagedObjectType = "com/lanbeto/platform/ManagedObject";

    // Other strings
    static final String ConstructorMethodName = "<init>";
    /**
     * <init> and <clinit> are the names the JVM gives constructors and the static initializer
     * inside class files.
     */
    static final String ClassInitMethodName = "<clinit>";
    /**
     * These signatures use Java source form with dotted, fully qualified parameter types, unlike
     * the internal type names above.
     */
    static final String ReadObjectFromStreamSignature = "void readObjectFromStream(com.lanbeto.platform.ManagedObjectStreamClass, java.io.ObjectInputStream)";
    static final String WriteObjectToStreamSignature = "void writeObjectToStream(com.lanbeto.platform.ManagedObjectStreamClass, java.io.ObjectOutputStream)";
    
    // Names of resource files that contain known AST classes
    static final String KnownClassesResourceName = "knownClasses.ast";
    
    // Headers for known classes
    static final String ManagedClassesHeader = "[AllManagedClasses]";
    static final String NonManagedClassesHeader = "[AllNonManagedClasses]";
    static final String NonManagedPackagesHeader = "[NonManagedPackages]";
    
    // Convenience methods (class file access flag checks)
    static boolean isFinal(final int access)
    {
        // Each check masks one bit of the access value. For example, access 0x0019 has bit 0x0010
        // set, so isFinal returns true, while isAbstract returns false because 0x0400 is clear.
        return ((access & 0x0010) != 0);
    }
    
    static boolean isStatic(final int access)
    {
        return ((access & 0x0008) != 0);
    }

    static boolean isSynthetic(final int access)
    {
        return ((access & 0x1000) != 0);
    }
    
    static boolean isNative(final int access)
    {
        return ((access & 0x0100) != 0);
    }
    
    static boolean isAbstract(final int access)
    {
        return ((access & 0x0400) != 0);
    }

}
