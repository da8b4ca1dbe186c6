package com.lanbeto.platform.classloader;

import com.lanbeto.platform.typedescriptor.DuplicateError;
import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.KeyDescriptor;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;
import com.lanbeto.platform.typedescriptor.NotFoundError;
import com.lanbeto.platform.typedescriptor.ParamDescriptor;

import java.io.Externalizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * TypeDescriptor represents the information contained within a class file for
 * a user-defined type.
 */
/*package*/ class TypeDescriptor
    extends com.lanbeto.platform.typedescriptor.TypeDescriptor
{
    boolean m_isManaged;
    boolean m_isInterface;
    boolean m_isSerializable;
    boolean m_isExternalizable;
    String m_parentName;
    boolean m_hasManagedParent;
    ClassNode m_classNode;

    public static TypeDescriptor getType(String className)
    {
        return (TypeDescriptor) com.lanbeto.platform.typedescriptor.TypeDescriptor.getType(className);
    }

    void checkAuditFailure() throws ClassNotFoundException
    {
        if (m_failureList == null)
        {
            return;
        }
        // m_failureList is non-null only once audit() has added a message, so a null list means
        // the class passed.
        assert(m_failureList.size() > 0);
        StringBuilder auditMessage = new StringBuilder();
        auditMessage.append("Class ");
        auditMessage.append(m_name);
        auditMessage.append(" failed class audit; ");
        for (String s : m_failureList)
        {
            auditMessage.append(" [").append(s).append("]");
        }
        //
        // Clean up to make sure that this TD is not used:
        //
        m_classNode = null;
        m_failureList = null;
        // The descriptor is unregistered before throwing, so a failed class cannot be found later
        // through getType.
        removeType(this);
        String msg = auditMessage.toString();
        ClassLoader.traceMsgWarning(msg);
        // Also want a console entry, in case logging is turned off.
        System.err.println(msg);
        // For example, failures x and y on a.B give "Class a.B failed class audit;  [x] [y]", with
        // two spaces after the semicolon.
        throw new ClassNotFoundException(msg);
    }

    @Override
    protected boolean isSerializable()
    {
        // A managed type never reports itself serializable, even when it implements Serializable.
        return m_isSerializable && !m_isManaged;
    }

    TypeDescriptor(String name)
    {
        // Descriptor built from a name only. It uses the default parent and counts as serializable
        // until told otherwise.
        super(name.replaceAll("/", "."));
        m_parentName = "java.lang.Object";
        m_isSerializable = true;
    }

    TypeDescriptor(org.objectweb.asm.tree.ClassNode cn, ClassLoader cl)
        throws ClassNotFoundException
    {
        try
        {
            createTD(cn, cl);
        }
        catch (ClassNotFoundException t)
        {
            // createTD registered this type via putType(name). If we
            // encountered any errors creating the type, remove that entry
            // to keep m_managedTypes clean.
            synchronized(m_managedTypes)
            {
                m_managedTypes.remove(m_name);
            }
            throw t;
        }
    }

    private void createTD(org.objectweb.asm.tree.ClassNode cn, ClassLoader cl)
        throws ClassNotFoundException
    {
        m_name = cn.name.replaceAll("/", ".");
        m_javaClassName = m_name;
        m_parentName = cn.superName.replace('/', '.');
        // The type is registered under its name before any audit runs. If creation fails, the
        // constructor's catch and checkAuditFailure both take the entry out again.
        putType(m_name);
        m_interface = m_name;
        m_isManaged = false;
        m_isAbstract = Constants.isAbstract(cn.access);
        m_isInterface = Constants.isInterface(cn.access);
        m_hasManagedParent = false;
        m_failureList = null;
        m_isSerializable = false;
        // See if this class is an enum:
        m_isEnum = m_parentName.equals("java.lang.Enum");
        // Enums return before fields, keys, triggers and audits are processed, so m_classNode
        // stays null for them.
        if (m_isEnum)
        {
            // nothing else to do
            return;
        }
        // A parent that is not registered gives null, and then no serializable or managed status
        // is inherited.
        m_parent = getType(m_parentName);
        // Retrieve the parent TD:
        TypeDescriptor parent = getParent();
        if ((parent != null) && parent.m_isEnum)
        {
            // Since the parent is an enum, we copy over its enum status.
            m_isEnum = true;
            // nothing else to do
            return;
        }
        if ((parent != null) && parent.m_isSerializable)
        {
            // Since our parent is serializable, we can serialize:
            m_isSerializable = true;
        }
        m_hasManagedParent = ((parent != null) && parent.m_isManaged);
        // Fields must be collected before scanKeys, because readKey resolves key field names
        // against this type's field list.
        buildFieldList(cn);
        setVersion(cn);
        // This sets m_isSerializable and m_isExternalizable, which auditManagedClass reads later.
        // It loads each interface through cl, so a missing interface ends creation with
        // ClassNotFoundException.
        scanInterfaces(cn, cl);
        // This must run before scanKeys, because scanKeys reads m_isManaged to decide whether @Key
        // is allowed. Managed status inherited from the parent is only applied further down, so
        // scanKeys also checks m_hasManagedParent.
        scanAnnotations(cn);
        scanKeys(cn);
        scanTriggers(cn);
        if (parent != null)
        {
            // Descend rules regarding managed status.
            if (parent.m_isManaged)
            {
                m_isManaged = true;
            }
            // Scan inherited KTP oneways:
            this.m_ktpOneways = new HashSet<String>(parent.m_ktpOneways);
        }
        else
        {
            // Each type gets its own set, and the parent's set is copied, so one-ways added here
            // never show up in the parent.
            this.m_ktpOneways = new HashSet<String>();
        }
        // This must exist before createMethodDescriptor is called, because setMethodBinding adds
        // to it.
        m_jbaVirtuals = new HashSet<String>();
        if (m_isManaged)
        {
            auditManagedClass(cn);
        }
        else
        {
            auditNonManagedClass(cn);
        }
        // All audit messages collected above are reported together here. m_classNode is only kept
        // once the audit has passed.
        checkAuditFailure();
        // Keep the node for later.
        m_classNode = cn;
    }

    void auditFields() throws ClassNotFoundException
    {
        assert(!m_isBindingClass);
        // ... and we have to be sure that there are no non-final static fields:
        for (FieldDescriptor fdesc : m_staticFields.values())
        {
            if (!fdesc.m_isFinal)
            {
                audit("defines non-final static field [" + fdesc.m_name + "]");
            }
        }
    }

    boolean isEnum()
    {
        return m_isEnum;
    }

    boolean isInterface()
    {
        return m_isInterface;
    }

    TypeDescriptor getParent()
    {
        return (TypeDescriptor) m_parent;
    }

    public boolean isInitialized()
    {
        // A type counts as initialized when it has both a nonzero domain id and a nonzero type id,
        // or when the flag has been set.
        return (m_domainId != 0 && m_typeId != 0) || m_isInitialized;
    }

    private String argumentSignature(String signature)
    {
        StringBuilder s = new StringBuilder();
        // The return type is dropped. For example, desc "(ILjava/lang/String;)J" gives
        // "ILjava/lang/String;", so methods that differ only in return type share one key.
        Type[] argumentTypes = Type.getArgumentTypes(signature);
        for (Type arg : argumentTypes)
        {
            s.append(arg.toString());
        }
        return s.toString();
    }

    private void addJBAVirtual(MethodNode m)
    {
        // The key is the method name plus the argument descriptors only, which matches the lookup
        // in hasJBAVirtual.
        m_jbaVirtuals.add(m.name + argumentSignature(m.desc));
    }

    boolean hasJBAVirtual(String name, String signature)
    {
        return m_jbaVirtuals.contains(name + argumentSignature(signature));
    }

    boolean hasJBAParentOp(String name, String signature)
    {
        // Walk the ancestors. Returns true if a binding class is reached
        // before any ancestor that defines this operation as a virtual:
        TypeDescriptor parent = getParent();
        boolean jbaImpl = false;
        while (parent != null)
        {
            // The binding-class test comes first, so a binding class that itself lists the virtual
            // still yields true.
            if (parent.m_isBindingClass)
            {
                jbaImpl = true;
                break;
            }
            // A non-binding ancestor that already binds this operation ends the walk with false.
            if (parent.hasJBAVirtual(name, signature))
            {
                break;
            }
            parent = parent.getParent();
        }
        return jbaImpl;
    }

    private void buildFieldList(org.objectweb.asm.tree.ClassNode cn)
    {
        m_staticFields = new HashMap<String, FieldDescriptor>();
        for (Object fnobj : cn.fields)
        {
            FieldNode fn = (FieldNode) fnobj;
            /*
             * 1) If the field is static, it's stored in the m_staticFields
             * list, where it can be audited later on.
             * 2) Synthetic fields are skipped, except for this$ fields.
             * 3) Everything else is added to the fields list.
             */
            if (Constants.isStatic(fn.access))
            {
                if (fn.name.equals("_RuntimeType"))
                {
                    // The field value is the quoted constant, and the quotes are stripped. For
                    // example, "\"x.Y\"" becomes x.Y.
                    m_isBindingClass = true;
                    // Override the interface type with the constant pool entry:
                    m_interface = fn.value.toString().replaceAll("\"", "");
                }
                // We don't add static fields here. We add them to the
                // m_staticFields list so that they can be audited later
                // (to see if the final bit is also set).
                m_staticFields.put(fn.name, createFieldDescriptor(fn));
                continue;
            }
            /*
             * Keep the synthetic this$ fields of inner classes, but skip
             * any other synthetic field.
             */
            if (Constants.isSynthetic(fn.access) && !fn.name.startsWith("this$"))
            {
                continue;
            }
            /*
             * Add it to the list for this TD. If it fails audit, the audit
             * routines will gripe about it later on:
             */
            addField(createFieldDescriptor(fn));
        }
    }

    private void scanInterfaces(org.objectweb.asm.tree.ClassNode cn,
                                ClassLoader cl)
        throws ClassNotFoundException
    {
        assert(cn != null);
        if (cn.interfaces == null)
        {
            return;
        }
        for (Object obj : cn.interfaces)
        {
            // Interface names are converted to dotted form because loadClass expects binary names.
            String ifcName = ((String) obj).replaceAll("/", ".");
            Class<?> c = cl.loadClass(ifcName);
            // isAssignableFrom also finds Serializable or Externalizable inherited through
            // super-interfaces. Since Externalizable extends Serializable, it sets both flags.
            if (Serializable.class.isAssignableFrom(c))
            {
                m_isSerializable = true;
            }
            if (Externalizable.class.isAssignableFrom(c))
            {
                m_isExternalizable = true;
            }
        }
    }

    private void scanAnnotations(org.objectweb.asm.tree.ClassNode cn)
    {
        assert(cn != null);
        if (cn.visibleAnnotations == null)
        {
            return;
        }
        for (Object obj: cn.visibleAnnotations)
        {
            AnnotationNode node = (AnnotationNode) obj;
            if (node.desc.equals("Lcom/lanbeto/platform/annotation/Managed;"))
            {
                m_isManaged = true;
                Annotation managed = new Annotation(node);
                // See if the allocationSpaceBytes value was set on the annotation:
                setPageSize(managed.getLong("allocationSpaceBytes", 0L));
                // See if the dynamicLockMemory value was set on the annotation:
                setDynamicTranLock(managed.getBoolean("dynamicLockMemory", false));
            }
        }
    }

    private void setVersion(org.objectweb.asm.tree.ClassNode cn)
    {
        /*
         * Use a static final serialVersionUID, if the class defines one,
         * as the version of this type.
         */
        for (Object fno : cn.fields)
        {
            FieldNode fn = (FieldNode) fno;
            if (Constants.isStatic(fn.access) &&
                Constants.isFinal(fn.access) &&
                fn.name.equals("serialVersionUID"))
            {
                try
                {
                    // If the constant value is absent or is not a Long, the exception is swallowed
                    // and the version stays as it was.
                    setVersion(((Long) fn.value).toString());
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private static final String KeyType = "Lcom/lanbeto/platform/annotation/Key;";
    private static final String KeyListType = "Lcom/lanbeto/platform/annotation/KeyList;";

    @SuppressWarnings("unchecked")
    private void scanKeys(org.objectweb.asm.tree.ClassNode cn)
        throws ClassNotFoundException
    {
        assert(cn != null);
        if (cn.visibleAnnotations == null)
        {
            return;
        }
        boolean definesKey = false;
        boolean definesKeyList = false;
        for (Object vao : cn.visibleAnnotations)
        {
            AnnotationNode annot = (AnnotationNode) vao;
            if (annot.desc.equals(KeyType))
            {
                definesKey = true;
                readKey(annot);
            }
            else if (annot.desc.equals(KeyListType))
            {
                definesKeyList = true;
                if (annot.values.isEmpty())
                {
                    audit("Cannot define zero-length @KeyList array.");
                }
                // ASM stores annotation values as alternating name and value entries. Here the one
                // name is "keys", and its value is a list of nested @Key annotation nodes.
                Iterator keyIter = annot.values.iterator();
                assert(keyIter.hasNext());
                // Move onto name
                String keyval = (String) keyIter.next();
                assert(keyval.equals("keys"));
                ArrayList alist = (ArrayList) keyIter.next();
                if (alist.isEmpty())
                {
                    audit("Cannot define zero-length @KeyList array.");
                }
                for (Object obj : alist)
                {
                    AnnotationNode singleKey = (AnnotationNode) obj;
                    readKey(singleKey);
                }
            }
        }
        /* If both a @Key and @KeyList are defined, this is an error */
        if (definesKey && definesKeyList)
        {
            audit("Cannot combine @Key and @KeyList annotations.");
        }
        /* Either type of key can _only_ be defined in @Managed classes */
        if ((definesKey || definesKeyList) && (!m_isManaged && !m_hasManagedParent))
        {
            audit("Cannot use @Key or @KeyList on a non-Managed type.");
        }
    }

    @SuppressWarnings("unchecked")
    private void readKey(AnnotationNode annot)
        throws ClassNotFoundException
    {
        KeyDescriptor newKey = new KeyDescriptor("");
        // Entries alternate between element name and value, so every name must be followed by its
        // value. Elements that were not given explicitly do not appear, so the descriptor's
        // defaults apply to them.
        Iterator iter = annot.values.iterator();
        while (iter.hasNext())
        {
            // String returned as first value
            String name = (String) iter.next();
            assert(iter.hasNext());
            if (name.equals("name"))
            {
                newKey.m_name = (String) iter.next();
            }
            else if (name.equals("unique"))
            {
                newKey.m_isUnique = (Boolean) iter.next();
            }
            else if (name.equals("ordered"))
            {
                newKey.m_isOrdered = (Boolean) iter.next();
            }
            else if (name.equals("mutable"))
            {
                newKey.m_isMutable = (Boolean) iter.next();
            }
            else if (name.equals("fields"))
            {
                java.util.List fieldList = (java.util.List) iter.next();
                Iterator fields = fieldList.iterator();
                int i = 0;
                while (fields.hasNext())
                {
                    String fieldName = (String) fields.next();
                    try
                    {
                        newKey.addField(this, fieldName);
                    }
                    catch (NotFoundError ex)
                    {
                        audit("Key " + newKey.m_name + " uses field " + fieldName +
                             ", which does not exist in this type.");
                    }
                    catch (DuplicateError ex)
                    {
                        audit("Key " + newKey.m_name + " has multiple occurrences of field " +
                             fieldName + " in the fields array.");
                    }
                    ++i;
                }
            }
        }

        // The key name starts as "", so a @Key with no name element fails here.
        if (newKey.m_name.length() == 0)
        {
            audit("Empty key name used in key.");
        }

        // Audit _all_ fields in the field list
        for (String scopedName : newKey.getFields())
        {
            assert(scopedName.contains("::"));
            assert(scopedName.lastIndexOf(":") != -1);
            // Fields are stored scoped as "Type::field". For example, "a.B::id" gives "id".
            int lastPos = scopedName.lastIndexOf(":") + 1;
            String fieldName = scopedName.substring(lastPos);
            assert(fieldName.length() > 0);
            // The final check only applies to fields declared on this type, because hasField
            // checks this type alone.
            if (!newKey.m_isMutable && hasField(fieldName) && (!isFinalField(fieldName)))
            {
                audit("Field " + fieldName + " is part of non-mutable key \"" +
                    newKey.m_name + "\"; it must be declared final.");
            }
            FieldDescriptor fdesc = getSlot(fieldName);
            if ((fdesc != null) && fdesc.m_byReference)
            {
                audit("Field " + fieldName +
                    " is marked @ByReference, and cannot be part of a key.");
            }
            if ((fdesc != null) && fdesc.m_byValue)
            {
                audit("Field " + fieldName +
                    " is marked @ByValue, and cannot be part of a key.");
            }

            if ((fdesc != null) && fdesc.m_signature.contains("["))
            {
                audit("Field " + fieldName + " is an array type, and cannot be part of a key.");
            }
        }

        try
        {
            addKey(newKey);
        }
        catch (DuplicateError ex)
        {
            audit("Multiple definitions of key " + newKey.m_name);
        }
    }

    private static final String UpdateTriggerType = "com/lanbeto/platform/UpdateTrigger";
    private static final String DeleteTriggerType = "com/lanbeto/platform/DeleteTrigger";
    private static final String CompensationTriggerType = "com/lanbeto/platform/CompensationTrigger";
    private static final String MismatchTriggerType = "com/lanbeto/platform/ObjectMismatchTrigger";
    private static final String TransactionTriggersType = "com/lanbeto/platform/TransactionTriggers";

    private void scanTriggers(org.objectweb.asm.tree.ClassNode cn)
    {
        assert(cn != null);
        for (Object obj : cn.interfaces)
        {
            // Interface names are compared in internal slash form as ASM stores them. Only
            // directly implemented trigger interfaces are seen here.
            String ifc = (String) obj;
            if (ifc.equals(UpdateTriggerType))
            {
                m_updateTrigger = true;
            }
            else if (ifc.equals(DeleteTriggerType))
            {
                m_deleteTrigger = true;
            }
            else if (ifc.equals(CompensationTriggerType))
            {
                m_compensationTrigger = true;
            }
            else if (ifc.equals(MismatchTriggerType))
            {
                m_mismatchTrigger = true;
            }
            else if (ifc.equals(TransactionTriggersType))
            {
                m_transactionTriggers = true;
            }
        }
    }

    void audit(String message)
    {
        // The list is created lazily so that checkAuditFailure can treat null as "no failures".
        if (m_failureList == null)
        {
            m_failureList = new java.util.ArrayList<String>();
        }
        m_failureList.add(message);
    }

    @SuppressWarnings("unchecked")
    private void auditNonManagedClass(org.objectweb.asm.tree.ClassNode cn)
    {
        assert(!m_isManaged);
        for (Object mObj : cn.methods)
        {
            MethodNode m = (MethodNode) mObj;
            if (m.visibleAnnotations == null)
            {
                continue;
            }
            for (Object o : m.visibleAnnotations)
            {
                AnnotationNode node = (AnnotationNode) o;
                if (node.desc.equals("Lcom/lanbeto/platform/annotation/Asynchronous;"))
                {
                    audit("Cannot define @Asynchronous methods on a non-Managed class.");
                    // Only the first @Asynchronous method found produces a message.
                    return;
                }
            }
        }
    }

    private void auditManagedClass(org.objectweb.asm.tree.ClassNode cn)
    {
        assert(m_isManaged);
        TypeDescriptor parent = getParent();
        // Check for inheritance:
        if (!m_isBindingClass && (parent != null) && (parent.m_isManaged == false))
        {
            /*
             * Walk the type hierarchy up to java.lang.Object and collect
             * the names of all fields inherited from the non-Managed parents.
             */
            String auditMessage =
                "Managed classes cannot inherit non-static final fields from a non-Managed parent class: ";
            int numParentFieldsSeen = 0;
            // The walk stops at java.lang.Object or at an unregistered ancestor, and it counts
            // fields from every ancestor. For example, a.P.x and a.G.y give the message suffix
            // "a.P.x, a.G.y".
            while (parent != null && !parent.m_name.equals("java.lang.Object"))
            {
                for (com.lanbeto.platform.typedescriptor.FieldDescriptor fd : parent.getFieldList())
                {
                    ++numParentFieldsSeen;
                    // The separator goes before every name except the first.
                    if (numParentFieldsSeen > 1)
                    {
                        auditMessage += ", ";
                    }
                    auditMessage += parent.getName();
                    auditMessage += ".";
                    auditMessage += fd.m_name;
                }
                // How about the parent's parents?
                parent = parent.getParent();
            }
            // Only fail if any inherited fields were found:
            if (numParentFieldsSeen != 0)
            {
                audit(auditMessage);
            }
        }
        if (Constants.isInterface(cn.access))
        {
            audit("Cannot define a Managed interface.");
        }
        for (Object obj : cn.methods)
        {
            MethodNode m = (MethodNode) obj;
            // The descriptor is built only to read @Asynchronous, and it is not kept.
            if (Constants.isStatic(m.access))
            {
                MethodDescriptor md = createStaticMethodDescriptor(m);
                if (md.isAsync())
                {
                    audit("static method " + m.name + " cannot be marked @Asynchronous");
                }
            }
            if (m.name.equals("finalize"))
            {
                audit("defines illegal method [finalize]");
            }
        }
        for (Object obj : cn.fields)
        {
            FieldNode f = (FieldNode) obj;
            // Synthetic transient fields are allowed.
            if (Constants.isTransient(f.access) && !Constants.isSynthetic(f.access))
            {
                audit("Field " + f.name + " fails audit - the transient modifier is not allowed " +
                     "within a Managed class.");
            }
            if (f.name.equals("serialPersistentFields"))
            {
                audit("serialPersistentFields are not allowed within a Managed class.");
            }
        }
        // Managed classes cannot implement java.io.Externalizable:
        if (m_isExternalizable)
        {
            audit("Cannot implement java.io.Externalizable on a @Managed class");
        }
    }

    MethodDescriptor findMethodDescriptor(org.objectweb.asm.tree.MethodNode m)
    {
        return findMethodDescriptor(m.name, m.desc);
    }

    private FieldDescriptor createFieldDescriptor(FieldNode fn)
    {
        FieldDescriptor fd = new FieldDescriptor(fn.name, fn.desc);
        assert(!fd.m_byReference);
        assert(!fd.m_byValue);
        if (fn.visibleAnnotations != null)
        {
            for (Object obj : fn.visibleAnnotations)
            {
                AnnotationNode anno = (AnnotationNode) obj;
                if (anno.desc.equals("Lcom/lanbeto/platform/annotation/ByReference;"))
                {
                    fd.m_byReference = true;
                }
                else if (anno.desc.equals("Lcom/lanbeto/platform/annotation/ByValue;"))
                {
                    fd.m_byValue = true;
                }
            }
        }
        fd.m_isFinal = Constants.isFinal(fn.access);
        fd.m_isStatic = Constants.isStatic(fn.access);
        fd.m_isSynthetic = Constants.isSynthetic(fn.access);
        return fd;
    }

    MethodDescriptor createMethodDescriptor(org.objectweb.asm.tree.MethodNode m)
    {
        MethodDescriptor md = new MethodDescriptor(m.name, m.desc);
        // All methods have parameters
        createMethodParams(m, md);
        // Set native-jba binding on methods that are declared on
        // the binding class or its subclasses...
        setMethodBinding(m, md);
        // Scan for any annotations we recognize during the class audit
        scanMethodAnnotations(m, md);
        return md;
    }

    MethodDescriptor createStaticMethodDescriptor(org.objectweb.asm.tree.MethodNode m)
    {
        MethodDescriptor md = new MethodDescriptor(m.name, m.desc);
        // All methods have parameters
        createMethodParams(m, md);
        // Scan for any annotations we recognize during the class audit
        scanMethodAnnotations(m, md);
        return md;
    }

    private void createMethodParams(org.objectweb.asm.tree.MethodNode m,
                                           MethodDescriptor md)
    {
        Type returnType = Type.getReturnType(m.desc);
        Type[] argumentTypes = Type.getArgumentTypes(m.desc);
        int paramCount = argumentTypes.length;
        // The return value takes one extra slot after the arguments. For example, "(IJ)Z" gives
        // paramCount 3: two inputs and one output.
        boolean hasReturn = (returnType.getSort() != Type.VOID);
        if (hasReturn)
        {
            ++paramCount;
        }
        java.util.List<String> paramNames = new java.util.ArrayList<String>(argumentTypes.length);
        /*
         * Parameter names are taken from the local variable table, which
         * is only present when the class was compiled with -g. Otherwise
         * the names pN, with N in [0, parameterCount), are used.
         */
        if (m.localVariables != null)
        {
            /*
             * Skip ahead to the first local variable at index 1 (slot 0
             * holds this for virtual methods):
             */
            List<LocalVariableNode> localVariables = m.localVariables;
            // This searches for the entry at slot index 1. If there is none, localIndex ends equal
            // to the list size.
            int localIndex;
            for (localIndex = 0;
                 (localIndex < localVariables.size()) &&
                    localVariables.get(localIndex).index != 1;
                 ++localIndex)
            {
            }
            /*
             * We cannot make the assumption that just because local
             * variable index 1 is in the table, that _all_ parameters
             * are as well. Catching case where number of params is larger
             * than everything that remains in the local variable list:
             */
            if ((localIndex + argumentTypes.length) <= localVariables.size())
            {
                /*
                 * Take all of the remaining entries and use them as our
                 * parameter names.
                 */
                for (; localIndex < localVariables.size(); ++localIndex)
                {
                    paramNames.add(localVariables.get(localIndex).name);
                }
            }
        }

        // This fallback applies when there is no table, no slot 1 entry, or too few entries. For
        // example, two arguments give "p0" and "p1".
        if (paramNames.isEmpty() && (argumentTypes.length != 0))
        {
            for (int i = 0; i < argumentTypes.length; ++i)
            {
                paramNames.add("p" + i);
            }
        }

        // Arguments fill the array first, in order, with the return value last.
        md.m_paramList = new ParamDescriptor[paramCount];
        int idx = 0;
        for (Type arg : argumentTypes)
        {
            md.m_paramList[idx] = new ParamDescriptor(paramNames.get(idx),
                                                      arg.getDescriptor(),
                                                      ParamDescriptor.StatusInParam);
            ++idx;
        }
        if (hasReturn)
        {
            md.m_paramList[idx] = new ParamDescriptor("returnValue",
                                                      returnType.getDescriptor(),
                                                      ParamDescriptor.StatusReturnValue);
            ++idx;
        }
        assert(idx == paramCount);
    }

    private void setMethodBinding(org.objectweb.asm.tree.MethodNode m,
                                         MethodDescriptor md)
    {
        md.m_jbaImpl = false;
        /*
         * If this is not the binding class, the method is bound when an
         * ancestor binding class defines it as a virtual.
         */
        if (!m_isBindingClass)
        {
            TypeDescriptor parent = getParent();
            while (parent != null)
            {
                // Only virtuals listed on an ancestor binding class bind a method here. Recording
                // it on this type lets hasJBAParentOp stop at this type for deeper subclasses.
                if (parent.m_isBindingClass && parent.hasJBAVirtual(md.m_name, md.m_signature))
                {
                    md.m_jbaImpl = true;
                    addJBAVirtual(m);
                    break;
                }
                parent = parent.getParent();
            }
        }
        else
        {
            // Every method of a binding class, static methods included, is recorded as a bound
            // virtual.
            addJBAVirtual(m);
            md.m_jbaImpl = true;
        }
    }

    @SuppressWarnings("unchecked")
    private void scanMethodAnnotations(org.objectweb.asm.tree.MethodNode m,
                                       MethodDescriptor md)
    {
        // Inherit the asynchronous isolation and pinned settings from
        // the parent's method of the same name and signature.
        if (m_parent != null)
        {
            MethodDescriptor parentMethod =
                getParent().findMethodDescriptor(m);

            if (parentMethod != null)
            {
                // Inherited pinned status can only be added, never cleared. An inherited isolation
                // level is replaced below if this method has its own @Asynchronous.
                if (parentMethod.m_asyncIsolation != null)
                {
                    md.m_asyncIsolation = parentMethod.m_asyncIsolation;
                }
                // Pass through pinned value:
                if (parentMethod.m_pinned)
                {
                    md.m_pinned = true;
                }
            }
        }

        if (m.visibleAnnotations == null)
        {
            return;
        }
        // Local definition overrules inherited:
        for (Object obj : m.visibleAnnotations)
        {
            AnnotationNode node = (AnnotationNode) obj;
            if (node.desc.equals("Lcom/lanbeto/platform/annotation/Asynchronous;"))
            {
                Annotation async = new Annotation(node);
                // When the annotation gives no isolationLevel, the isolation level is
                // "SERIALIZABLE".
                md.m_asyncIsolation = async.getEnumConst("isolationLevel", "SERIALIZABLE");
            }
            else if (node.desc.equals("Lcom/lanbeto/internal/Pinned;"))
            {
                md.m_pinned = true;
            }
        }
    }

    @Override
    protected void addOnewayOp(MethodDescriptor m)
    {
        // Unlike the bound-virtual keys, this key includes the full descriptor with the return
        // type.
        m_ktpOneways.add(m.m_name + m.m_signature);
    }

    public boolean hasOneways()
    {
        return (m_ktpOneways.size() > 0);
    }

    public boolean hasOnewayOp(String name, String signature)
    {
        return m_ktpOneways.contains(name + signature);
    }

    public static void cacheFieldIDs()
    {
        com.lanbeto.platform.typedescriptor.TypeDescriptor.cacheFieldIDs();
    }

    public static void findTypeDescriptor(TypeDescriptor existingType)
    {
        com.lanbeto.platform.typedescriptor.TypeDescriptor.findTypeDescriptor(existingType);
    }

    public static void createTypeDescriptor(TypeDescriptor newType)
    {
        com.lanbeto.platform.typedescriptor.TypeDescriptor.createTypeDescriptor(newType, false);
    }

    public static void setupEnumTypeDescriptor(Class<?> enumClass,
                                               TypeDescriptor enumTD,
                                               String enumClassName)
    {
        com.lanbeto.platform.typedescriptor.TypeDescriptor.setupEnumTypeDescriptor(enumClass,
                                                                                  enumTD,
                                                                                  enumClassName);
    }

    /**
     * This stays null until it is assigned outside the code shown here.
     */
    Class<?> m_class = null;

    /**
     * Set to true if this class is a binding class (declares _RuntimeType)
     */
    boolean m_isBindingClass;

    /**
     * Set to true if this class has been initialized against a database
     */
    boolean m_isInitialized = false;

    /**
     * Set if this class is an enum
     */
    private boolean m_isEnum;

    private HashMap<String, FieldDescriptor> m_staticFields;

    /**
     * List of errors seen during class scan
     */
    private Collection<String> m_failureList;

    /**
     * Bound virtuals (name plus argument signature) defined by this type,
     * so that subclasses can bind to them.
     */
    private HashSet<String> m_jbaVirtuals;

    /**
     * One-way methods of this type, including those inherited from the parent
     */
    private HashSet<String> m_ktpOneways;

}
