package com.lanbeto.astupgrade;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Class which represents a class in the application.
 */
public final class ClassEntry 
{
    /*
     * Operational states of a class as it is read and parsed.
     */
    enum State 
    {
        NOT_KNOWN, 
        MANAGED, 
        KNOWN_MANAGED, 
        NOT_MANAGED, 
        KNOWN_NOT_MANAGED, 
        ENUM, 
        FAILED
    };
    
    /*
     * Level of change detected between versions.
     */
    enum ChangeType
    {
        UNCHANGED,
        TRANSPARENT,
        NON_TRANSPARENT,
        METHODS_ONLY
    };
    
    /**
     * Exception thrown while parsing a class
     */
    static class ClassException extends Exception
    {
        static final long serialVersionUID = 1L;
        
        @SuppressWarnings("unused")
        private ClassException() {
            // Empty to force this not to be called
        }
        
        ClassException(String message) {
            super(message);
        }
    }
    
    /**
     * Hidden constructor to prevent this from being invoked
     */
    private ClassEntry() {
        name = null;
        jarFile = null;
    }
    
    /*
     * Create the ClassEntry from a JAR file.
     */
    ClassEntry(JarFile jarFile, JarEntry jarEntry, Report report) {
        assert(jarEntry.getName().endsWith(".class"));
        // Strips the suffix to get the internal name with '/' separators, e.g. "com/x/Foo.class"
        // becomes "com/x/Foo", the same form bytecode uses for superclass names.
        name = jarEntry.getName().replace(".class", "");
        this.jarFile = jarFile;
        this.jarEntry = jarEntry;
        this.report = report;
    }
    
    /**
     * Skeleton entry for a class named in the known lists. It has no JAR file and is never read
     * from bytecode, so only name, state and superName are meaningful.
     */
    ClassEntry(String className, State state, Report report) {
        this.name = className;
        this.report = report;
        
        /*
         * Since this is a skeleton entry, set everything we can
         * from the known value.
         */
        this.jarFile = null;
        // Only KNOWN_MANAGED and KNOWN_NOT_MANAGED are accepted. Any other state takes the Object
        // branch and fails the assertion when assertions are enabled.
        if (state == State.KNOWN_MANAGED) {
            superName = "com/lanbeto/platform/ManagedObject";
        } else {
            assert(state == State.KNOWN_NOT_MANAGED);
            superName = "java/lang/Object";
        }
        this.state = state;
        // Marked as read so Classes.parse returns early and never calls readClass on the null JAR
        // file.
        this.hasBeenRead = true;
    }
    
    /**
     * Fully qualified name of the class
     */
    final String name;
    
    /**
     * JAR file containing this class
     */
    final JarFile jarFile;
    
    /**
     * Get the state of this class
     */
    State getState() {
        return state;
    }
    
    /**
     * Whether this is a Managed class. Only valid for types which
     * have been read and set up.
     */
    boolean isManaged() {
        assert(hasBeenRead);
        assert(state != State.NOT_KNOWN);
        // KNOWN_MANAGED entries return false here. Only classes parsed from JAR files count as
        // managed.
        return state == State.MANAGED;
    }
    
    /**
     * Whether this is an enum
     */
    boolean isEnum() {
        assert(hasBeenRead);
        assert(state != State.NOT_KNOWN);
        return state == State.ENUM;
    }
    
    /**
     * Whether this class definition as been changed
     */
    boolean isChanged() {
        // METHODS_ONLY also counts as changed.
        return changeType != ChangeType.UNCHANGED;
    }
    
    /**
     * Whether this is a known managed or non-managed class
     */
    boolean isKnown() {
        return (state == State.KNOWN_MANAGED || state == State.KNOWN_NOT_MANAGED);
    }
    
    /**
     * Whether this class has been read
     */
    boolean hasBeenRead() {
        return hasBeenRead;
    }

    /**
     * Get the serial version for this class. Only valid for managed types.
     */
    String getSerialVersion() {
        // isManaged also asserts that the class has been read and its state is set.
        assert(isManaged());
        return serialVersion;
    }
    
    /**
     * Whether this type implements the ObjectMismatchTrigger interface. Only
     * valid after scanInterfaces() and only for managed types.
     */
    boolean implementsObjectMismatchTrigger() {
        assert(isManaged());
        return hasObjectMismatchTrigger;
    }
    
    /**
     * Name of the super class
     */
    String getSuperName() {
        assert(hasBeenRead);
        return superName;
    }
    
    /**
     * Map of Key entries for a class by name.
     */
    HashMap<String, Key> getKeys() {
        assert(isManaged());
        assert(keyHash != null);
        return keyHash;
    }
    
    /**
     * @return Map of FieldNode entries for a class by name.
     */
    HashMap<String, FieldNode> getFields() {
        // Null until scanFields has run, which only happens for managed classes and enums.
        return fieldHash;
    }
    
    /**
     * @return Map of MethodNode entries for a class by name + description.
     */
    HashMap<String, MethodNode> getMethods() {
        // Null until scanMethods has run, which only happens for managed classes.
        return methodHash;
    }

    /**
     * Get the list of transparent changes. 
     */
    ArrayList<String> getTransparentChanges() {
        // Created on demand so callers can always iterate. The failure and info lists, by
        // contrast, may be null.
        if (transparentChangesList == null) {
            transparentChangesList = new ArrayList<String>();
        }
        return transparentChangesList;
    }
    
    /**
     * Get the list of non-transparent changes. 
     */
    ArrayList<String> getNonTransparentChanges() {
        if (nonTransparentChangesList == null) {
            nonTransparentChangesList = new ArrayList<String>();
        }
        return nonTransparentChangesList;
    }
    
    /**
     * Get the list of failures. Will return null if there 
     * are none.
     */
    ArrayList<String> getFailureList() {
        return failureList;
    }
    
    /**
     * Gets the list of informational messages. Will return null
     * if there are none.
     */
    ArrayList<String> getInfoList() {
        return infoList;
    }
    
    /**
     * Read the class and populate the ClassNode. This is used both 
     * for populating the initial map of interesting classes
     * and for loading classes as they are discovered.
     */
    void readClass() throws ClassException {
        // A fresh ClassNode is built on every call.
        classNode = new ClassNode();
        InputStream is = null;
        ClassReader cr = null;
        
        try {
            is = jarFile.getInputStream(jarEntry);
            // The ClassReader reads the whole stream in its constructor, so the stream can be
            // closed once accept has run.
            cr = new ClassReader(is);
        } catch (IOException ioe) {
            // On a read failure hasBeenRead stays false and the state stays NOT_KNOWN.
            throw new ClassException("Failed reading class " 
                        + getJavaName() + ": " + ioe.getMessage());
        }
        
        // Only declarations, annotations and field constant values are needed. Method bodies,
        // frames and debug information are skipped to save time and memory.
        cr.accept(classNode, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES
                | ClassReader.SKIP_DEBUG);
            
        try {
            is.close();
        } catch (IOException ioe) {}
        
        // Grab bag things that we need later. 
        hasBeenRead = true;
        
        superName = classNode.superName;
        // The JAR entry is only needed for the first read and is released here.
        jarEntry = null;
    }
    
    /**
     * Set up the properties required for a managed class
     */
    void setupManaged() throws ClassException
    {
        // The scans run in this order and the state becomes MANAGED only at the end. If a scan
        // throws, the state stays NOT_KNOWN.
        assert(state == State.NOT_KNOWN);
        assert(hasBeenRead);
        
        setupSerialVersion();
        scanInterfaces();
        scanFields();
        scanKeys();
        scanMethods();
        
        state = State.MANAGED;
    }
    
    /**
     * Set up the properties required for a non-managed class
     */
    void setupNotManaged() {
        assert(state == State.NOT_KNOWN);
        assert(hasBeenRead);
        state = State.NOT_MANAGED;
        // The parsed bytecode is released. After this only the state and superName of a
        // non-managed class remain in use.
        classNode = null;
    }
    
    /**
     * Set up the properties required for an enum
     */
    void setupEnum() {
        assert(state == State.NOT_KNOWN);
        assert(hasBeenRead);
        // Enums keep their fields for comparison but get no keys, methods or serial version.
        scanFields();
        state = State.ENUM;
    }

    /**
     * Mark the class as failed
     */
    void setupFailed() {
        assert(state == State.NOT_KNOWN);
        assert(hasBeenRead);
        state = State.FAILED;
        classNode = null;
    }

    /**
     * Look at the list of interfaces this class implements to see
     * if it is Serializable or an ObjectMismatchTrigger.
     */
    private void scanInterfaces() 
    {
        assert(hasBeenRead);
        if (classNode.interfaces == null) {
            return;
        }
        for(String intfName : classNode.interfaces) {
            // Only interfaces declared directly on this class are checked. Interfaces inherited
            // from superclasses are not seen here.
            if (intfName.equals("java/io/Serializable")) {
                serializable = true;
                continue;
            }
            if (intfName.equals("com/lanbeto/platform/ObjectMismatchTrigger")) {
                hasObjectMismatchTrigger = true;
            }
        }
    }
    
    /**
     * @return True if the class definition is Serializable
     */
    boolean isSerializable() {
        assert(isManaged());
        return serializable;
    }
    
    /**
     * Raise the change type of the class. A change type is never
     * lowered; NON_TRANSPARENT outranks TRANSPARENT, which outranks
     * METHODS_ONLY.
     */
    private void setChangeType(ChangeType changeType) {
        // UNCHANGED is never requested. The rank only moves up: METHODS_ONLY < TRANSPARENT <
        // NON_TRANSPARENT.
        assert(changeType != ChangeType.UNCHANGED);
        
        switch(this.changeType) {
        case UNCHANGED:
        // METHODS_ONLY is the lowest rank, so any request replaces it. For example, METHODS_ONLY
        // then TRANSPARENT gives TRANSPARENT, while TRANSPARENT then METHODS_ONLY stays
        // TRANSPARENT.
        case METHODS_ONLY:
            this.changeType = changeType;
            break;
        case TRANSPARENT:
            if (changeType == ChangeType.NON_TRANSPARENT) {
                this.changeType = changeType;
            }
            break;
        case NON_TRANSPARENT:
        default:
            assert(this.changeType == ChangeType.NON_TRANSPARENT);
            break;
        }
        // Both the requested and the resulting type are logged, so ignored lower requests still
        // show up.
        report.verbose("Class " + name + " setChangeType, requested: "
                    + changeType + ", actual: " + this.changeType);
    }
    
    /**
     * Get the type of changes detected for the class
     */
    ChangeType getChangeType() {
        assert(isManaged());
        return changeType;
    }
    
    /**
     * Add a Transparent change to the class. 
     * @param msg Text describing the change.
     */
    void transparentChange(String msg) {
        if (transparentChangesList == null) {
            transparentChangesList = new ArrayList<String>();
        }
        report.verbose("Transparent change detected in class " 
                + getJavaName() + " : " + msg);
        transparentChangesList.add(msg);
        setChangeType(ChangeType.TRANSPARENT);
    }
    
    /**
     * Add a non-Transparent change to the class. 
     * @param msg Text describing the change.
     */
    void nonTransaparentChange(String msg) {
        if (nonTransparentChangesList == null) {
            nonTransparentChangesList = new ArrayList<String>();
        }
        report.verbose("Non-transparent change detected in class " 
                + getJavaName() + " : " + msg);
        nonTransparentChangesList.add(msg);
        setChangeType(ChangeType.NON_TRANSPARENT);
    }
    
    /**
     * A method was added. This is tracked as a methods-only change
     * and reported as an informational message.
     */
    void methodAdded(String method) {
        // An added method is recorded only in the info list, not in either change list.
        setChangeType(ChangeType.METHODS_ONLY);
        info("Method added : " + method + ".");
    }
    
    /**
     * Gets the Java Version of the class name. This is the 
     * fully qualified name with '/' replaced by '.'.
     */
    String getJavaName() {
        // For example, "com/x/Foo" becomes "com.x.Foo".
        return name.replace(".class", "").replace('/', '.');
    }
    
    /**
     * Get the method signature of a method.
     */
    String getMethodSignature(MethodNode method) {
        // For example, a method "get" with desc "(ILjava/lang/String;)Ljava/lang/Object;" gives
        // "Object get(int, String)".
        String sig = Type.getReturnType(method.desc).getClassName().replace("java.lang.", "");
        sig += " ";
        sig += method.name;
        sig += "(";
        
        boolean first = true;
        for(Type t : Type.getArgumentTypes(method.desc)) {
            if (first) {
                first = false;
            } else {
                sig += ", ";
            }
            sig += t.getClassName().replace("java.lang.", "");
        }
        
        sig += ")";
        return sig;
    }
    
    /**
     * Scan fields and add them to a hash for later use.
     */
    void scanFields() {
        fieldHash = new HashMap<String, FieldNode>();
        
        @SuppressWarnings("unchecked")
        List<FieldNode> fields = classNode.fields;
        // Synthetic fields, such as an inner class's reference to its outer instance, are left out
        // so they never appear as field changes.
        for(FieldNode field : fields) {
            // Skip all synthetic fields. They aren't really user fields.
            if (Constants.isSynthetic(field.access)) {
                continue;
            }
    
            // Field names are unique within a class file, so each name maps to exactly one field.
            assert(!fieldHash.containsKey(field.name));
            fieldHash.put(field.name, field);
        }
    }
    
    /**
     * Scan methods and add them to a hash for later use.
     */
    void scanMethods() {
        assert(hasBeenRead());
        methodHash = new HashMap<String, MethodNode>();
        
        @SuppressWarnings("unchecked")
        List<MethodNode> methods = classNode.methods;
        for(MethodNode method : methods) {
            if (!dispatchableMethod(method)) {
                continue;
            }

            // The descriptor is part of the key so overloads stay distinct, e.g.
            // "get:(I)Ljava/lang/Object;".
            String key = method.name + ":" + method.desc;
            assert(!methodHash.containsKey(key));
            methodHash.put(key, method);
        }
    }
    
    /**
     * @return True if the method is dispatchable.
     */
    private boolean dispatchableMethod(MethodNode method) {
        /*
         * Non-dispatchable methods are:
         *       static methods
         *       synthetic methods
         *       native methods
         *       abstract methods
         *       constructors 
         *       class constructor
         */
        
        if (Constants.isStatic(method.access)
                || Constants.isSynthetic(method.access)
                || Constants.isNative(method.access)
                || Constants.isAbstract(method.access)
                || method.name.equals("<init>") 
                || method.name.equals("<clinit>")) {
            // Only instance methods with bodies, other than constructors, are kept.
            return false;
        }
        return true;
    }
    
    /**
     * Scan lists of annotations and gather any key definitions.
     */
    @SuppressWarnings("unchecked")
    void scanKeys() throws ClassException {
        assert(hasBeenRead());
        // The map is created before the null check, so a managed class with no annotations gets an
        // empty map rather than null.
        keyHash = new HashMap<String, Key>();
        
        if (classNode.visibleAnnotations == null) {
            return;
        }
        boolean hasKey = false;
        boolean hasKeyList = false;
        for(AnnotationNode an : classNode.visibleAnnotations) {
            // Annotation types are matched by their type descriptor, such as
            // "Lcom/lanbeto/platform/annotation/Key;".
            if (an.desc.equals(KeyType)) {
                hasKey = true;
                readKey(an);
                continue;
            }
            if (an.desc.equals(KeyListType)) {
                hasKeyList = true;
                /*
                 * Annotations created in a list look different than
                 * singular annotations. We need to go down another
                 * level.
                 */
                if (an.values.isEmpty()) {
                    auditFailure("Cannot define zero-length @KeyList array.");
                }
                // ASM stores annotation values as alternating name and value entries. For @KeyList
                // the first pair is "keys" followed by a list of nested Key annotation nodes.
                Iterator<Object> it = an.values.iterator();
                assert(it.hasNext());
                String s = (String)it.next();
                assert(s.equals("keys"));
                ArrayList<AnnotationNode> ans = 
                        (ArrayList<AnnotationNode>)it.next();
                
                if (ans.isEmpty()) {
                    auditFailure("Cannot define zero-length @KeyList array.");
                }
                for(AnnotationNode a : ans) {
                    readKey(a);
                }
            }
        }
        // Failures are recorded, not thrown. Keys from both forms are still read into the map.
        if (hasKey && hasKeyList) {
            auditFailure("Cannot combine @Key and @KeyList annotations.");
        }
    }
    
    /**
     * Whether the class has the @Managed annotation.
     */
    boolean hasManagedAnnotation() {
        if (classNode.visibleAnnotations == null) {
            return false;
        }
        
        // Look for an "@Managed". The annotations are not seen as a type
        // name in the bytecode, so search for the whole definition.
        for(AnnotationNode an : classNode.visibleAnnotations) {
            // Only runtime-visible annotations are checked. An @Managed that is not retained at
            // runtime would not be found here.
            if (an.desc.equals(ManagedType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Scan the fields and record the serialVersionUID if set.
     */
    private void setupSerialVersion() {
        // Only a static final field counts. Its constant value is read, so for "static final long
        // serialVersionUID = 42L" the result is "42".
        for(FieldNode field : classNode.fields) {
            if (field.name.equals(SerialVersionUIDField) 
                    && Constants.isStatic(field.access) 
                    && Constants.isFinal(field.access)) {
                try {
                    // A constant that is not a Long causes a ClassCastException, which leads to
                    // "Not Set".
                    serialVersion = ((Long)field.value).toString();
                } catch (Exception e) {
                    // Deliberately ignore
                    break;
                }
                return;
           }
        }
        serialVersion = "Not Set";
    }
    
    /**
     * Read the information for this key. Each key entry looks like this:
     * public @interface KeyList {
     *    Key[] keys()
     * }
     * 
     * @Retention(value=RUNTIME)
     * @Target(value=TYPE)
     *  public @interface Key {
     *      String name() default "";
     *      boolean unique() default true;
     *      boolean mutable() default false;
     *      boolean ordered() default false;
     *      String[] fields();
     *  }
     */
    @SuppressWarnings("unchecked")
    private void readKey(AnnotationNode an) throws ClassException {
        // ASM lists only the values written in the source, so these defaults mirror the
        // annotation's own defaults. The fields value has no default and stays null if omitted.
        Key key = new Key();
        key.name = "";
        key.isUnique = true;
        key.isOrdered = false;
        key.isMutable = false;
        key.fields = null;
            
        for(Iterator<Object> it = an.values.iterator();it.hasNext();) {
            // Names sit at even positions and each one is followed by its value.
            String name = (String) it.next();
            assert(it.hasNext());
            
            if (name.equals("name")) {
                key.name = (String)it.next();
                continue;
            }
            
            if (name.equals("unique")) {
                key.isUnique = ((Boolean)it.next()).booleanValue();
                continue;
            }
            
            if (name.equals("mutable")) {
                key.isMutable = ((Boolean)it.next()).booleanValue();
                continue;
            }
            
            if (name.equals("ordered")) {
                key.isOrdered = ((Boolean)it.next()).booleanValue();
                continue;
            }
            
            if (name.equals("fields")) {
                // Array-valued annotation members arrive as a List and are copied into a String
                // array.
                List<String> fieldsList = (List<String>)it.next();
                key.fields = new String[fieldsList.size()];
                int idx = 0;
                
                for(Iterator<String> fields = fieldsList.iterator();
                        fields.hasNext();) {
                    key.fields[idx++] = fields.next();
                }
            }
        }
        // A key without a name is reported but still added, under the empty name.
        if (key.name.length() == 0) {
            auditFailure("empty key name used in key.");
        }
        
        /*
         * Cannot have multiple definitions for the same key name
         */
        if (hasKey(key.name)) {
            // The duplicate is reported, and addKey then replaces the earlier definition with this
            // one.
            auditFailure("Multiple definitions of key " + key.name);
        }
        addKey(key);
    }
    
    /**
     * Add a key definition to the class
     */
    void addKey(Key key) {
        // An existing key with the same name is overwritten.
        keyHash.put(key.name, key);
    }
    
    /**
     * Add a failure to the class
     * @param failure Failure text
     */
    void auditFailure(String failure) {
        if (failureList == null) {
            failureList = new ArrayList<String>();
        }
        // Every call appends, so the same class can collect several failure messages.
        failureList.add(failure);
        report.verbose("FAILURE : AUDIT: " + failure + " in class " + getJavaName());    
    }
    
    /**
     * Add an informational message
     * @param info Informational text
     */
    void info(String info) {
        if (infoList == null) {
            infoList = new ArrayList<String>();
        }
        infoList.add(info);
        report.verbose("INFO : " + getJavaName() + ": " + info);
    }
    
    /**
     * @return True if the key has been defined
     */
    private boolean hasKey(String keyName) {
        return keyHash.containsKey(keyName);
    }
    
    static final private String ManagedType 
            = "Lcom/lanbeto/platform/annotation/Managed;";
    static final private String KeyType 
            = "Lcom/lanbeto/platform/annotation/Key;";
    static final private String KeyListType 
            = "Lcom/lanbeto/platform/annotation/KeyList;";
    static final private String SerialVersionUIDField = "serialVersionUID";
    static class Key {
        String name;
        String[] fields;
        boolean isUnique;
        boolean isOrdered;
        boolean isMutable;
    }
    
    /**
     *  ASM interpretation of the class
     */
    private ClassNode classNode = null;
    
    /**
     * Operational state of this class entry.
     */
    private State state = State.NOT_KNOWN;
    
    /**
     * Whether this class has been read
     */
    private boolean hasBeenRead = false;
    
    /**
     *  Whether the class implements Serializable
     */
    private boolean serializable = false;
    
    /**
     * Whether the type has ObjectMismatchTrigger
     */
    private boolean hasObjectMismatchTrigger = false;
    
    /**
     * Whether the class definition has been changed 
     */
    private ChangeType changeType = ChangeType.UNCHANGED;
    
    /**
     * The serial version UID of the class. If none is set, 
     * a sentinel value is used.
     */
    private String serialVersion;
    
    /**
     *  Full JAR file name of the superclass
     */
    private String superName = null;
    
    /**
     *  Map of Key objects by name.
     */
    private HashMap<String, Key> keyHash;
    
    /**
     * Map of FieldNode objects by field name
     */
    private HashMap<String, FieldNode> fieldHash;
    
    /**
     * List of informational messages.
     */
    private ArrayList<String> infoList;
    
    /**
     *  List of AUDIT failure messages describing failures
     *  in the audit process.
     */
    private ArrayList<String> failureList;
    
    /**
     * Descriptions of the non-transparent and transparent changes detected
     */
    private ArrayList<String> nonTransparentChangesList; 
    private ArrayList<String> transparentChangesList;
    
    /**
     * Map of MethodNode objects by method name + ":" + method description
     */
    private HashMap<String, MethodNode> methodHash;

    /**
     * Report to track results
     */
    private Report report;
    
    /**
     * JAR Entry for the class. This is only used during initial 
     * processing and not beyond. 
     */
    private JarEntry jarEntry = null;
}
