package com.lanbeto.platform.classloader;

import com.lanbeto.platform.typedescriptor.FieldDescriptor;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Class loader used by project Java Service.
 */
public class ClassLoader extends java.lang.ClassLoader
{
    static boolean m_traceDebugFilter;
    private String[] m_ignoreList;
    private static boolean m_debugClasses;

    private Set<String> m_working;
    private static String[] SystemPackages;

    private ClassPath m_classpath;
    private CodeFactory m_codeFactory;

    private boolean m_classCompletionDisabled;

    static
    {
        // DEVELOPMENT builds load the "_g" variant of the native library
        String buildType = System.getProperty("com.lanbeto.platform.buildType");
        String libName = "javaservice";
        if ("DEVELOPMENT".equals(buildType))
        {
            libName += "_g";
        }
        // The native library must be loaded before isDebugTraceEnabled or any native trace call
        // runs.
        System.loadLibrary(libName);
        traceMsgDebug("Loaded native support library " + libName + ".");

        String debugClasses = System.getProperty("com.lanbeto.platform.debugClasses", "false");
        m_debugClasses = debugClasses.equals("true");
        m_traceDebugFilter = isDebugTraceEnabled();
        if (m_debugClasses)
        {
            traceMsgDebug("Modified classes will be written to the node directory.");
        }

        // cache IDs of members that will be repeatedly accessed
        TypeDescriptor.cacheFieldIDs();
    }

    /**
     * Constructor using the default parent class loader.
     */
    public ClassLoader()
    {
         initializeLoader();
    }

    /**
     * Parent Constructor.
     *
     * @param parent Parent ClassLoader.
     */
    public ClassLoader(java.lang.ClassLoader parent)
    {
        super(parent);
        initializeLoader();
    }

    /**
     * This method allows addition of paths for
     * loading managed objects after startup.
     *
     * @param resourcePath path/jar/zip etc to add to the path
     */
    public void addToClasspath(String resourcePath)
    {
        boolean added = m_classpath.addElement(resourcePath);
        if (added)
        {
            traceMsgInfo("Adding " + resourcePath + " to class path");
        }
    }

    /**
     * Support method for instrumenting code aspects.
     *
     * @param resourcePath path/jar/zip etc to add to the path
     */
    public void appendToClassPathForInstrumentation(String resourcePath)
    {
        boolean added = m_classpath.addElement(resourcePath);
        if (added)
        {
            traceMsgInfo("appendToClassPathForInstrumentation: " + resourcePath);
        }
    }

    /**
     * This method creates a type descriptor for the class
     * without completing the managed class.
     *
     * @param name classname to be examined and registered as a managed type.
     */
    public void createManagedTypeDescriptor(String name) throws ClassNotFoundException
    {
        traceMsgDebug("createManagedTypeDescriptor: " + name);

        Class<?> newClass = findLoadedClass(name);
        if (newClass != null)
        {
            traceMsgDebug("createManagedTypeDescriptor: " + name + " already loaded");
            return;
        }
        // turn off normal class completion (execution of completeClass method)
        m_classCompletionDisabled = true;
        // Because the flag is reset in finally, an exception from findClass cannot leave
        // completion disabled for later loads.
        try
        {
            // With completion disabled, findClass builds the descriptor of a managed class but
            // returns null without defining it.
            findClass(name);
        }
        finally
        {
            // turn class completion back on
            m_classCompletionDisabled = false;
        }
    }

    /**
     * Internal initialization for the class loader object.
     */
    private void initializeLoader()
    {
        m_classpath = new ClassPath(System.getProperty("java.class.path"));
        m_working = new HashSet<String>();
        initPackageFilters();
        m_codeFactory = new CodeFactory(this);

        // import various classes that are required before the
        // managed environment is fully created
        try
        {
            // ManagedMarker is defined first, so it is already loaded here when ManagedObject,
            // which gets it as an interface, is defined.
            initializeManagedMarkerInterface();
            initializeManagedType();
            for (String s : Constants.AutoboxTypes)
            {
                new TypeDescriptor(s);
            }
            return;
        }
        catch(ClassNotFoundException cnf)
        {
            // Constructors cannot throw the checked exception, so it is rethrown unchecked and the
            // loader cannot be created.
            throw new RuntimeException(cnf);
        }
    }

    // ManagedObject gets the managed support members and its
    // constructors wrapped before it is defined
    private void initializeManagedType() throws ClassNotFoundException
    {
        final String ManagedObjectType = "com.lanbeto.platform.ManagedObject";

        ClassNode cn = parseLocalClass(ManagedObjectType);
        TypeDescriptor td = new TypeDescriptor(cn, this);
        // Marked initialized before processing, so examineType never treats ManagedObject as a
        // parent still being built.
        td.m_isInitialized = true;

        addObjectReference(cn);
        addManagedMarkerInterface(cn);
        addComparisonMethods(cn);
        addIsLocalOptimization(cn);

        // Methods are registered while they still carry their own names. wrapConstructor renames
        // them afterwards.
        createManagedTypeDescriptor(cn, td);

        // A snapshot is iterated because wrapConstructor adds wrapper methods to cn.methods.
        // Iterating the live list would fail or also visit the new wrappers.
        for (Object obj : cn.methods.toArray())
        {
            MethodNode m = (MethodNode)obj;
            if (m.name.equals("<init>"))
            {
                wrapConstructor(td, cn, m);
            }
        }

        // Cleared before defining, as findClass also does, so the descriptor does not keep the
        // parsed node.
        td.m_classNode = null;

        td.m_class = completeClass(ManagedObjectType, cn);
    }

    private void initializeManagedMarkerInterface()
    {
        final String ManagedMarkerType = "com.lanbeto.platform.ManagedMarker";
        ClassNode cn = parseLocalClass(ManagedMarkerType);

        // make the interface public
        cn.access &= ~Opcodes.ACC_PRIVATE;
        cn.access |= Opcodes.ACC_PUBLIC;

        completeClass(ManagedMarkerType, cn);
    }

    /**
     * Overrides protected method in ClassLoader. This version requires that
     * only one thread at a time may be trying to load a particular class.
     *  @param name The fully-qualified canonical classname to be loaded.
     */
    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        // m_working holds the names being loaded right now. A name is added before any work starts
        // and removed in finally, so a second thread asking for the same name waits until the
        // first one finishes.
        try
        {
            // make sure only one thread at a time loads a particular class
            while (m_working.add(name) == false)
            {
                traceMsgDebug("Waiting for exclusivity for class [" + name + "]...");
                try
                {
                    // wait releases this loader's monitor, which lets the loading thread get back
                    // in. The one-second timeout and the swallowed interrupt both just lead to
                    // another try of the add.
                    wait(1000);
                }
                catch(InterruptedException ign)
                {
                }
            }

            Class<?> newClass;

            // Check to see if the class has already been loaded.
            newClass = findLoadedClass(name);
            if (newClass == null)
            {
                // Classes are looked up in this loader first (child-first). A null from findClass
                // is the signal to ask the parent.
                newClass = findClass(name);
                if (newClass == null)
                {
                    if (m_traceDebugFilter)
                    {
                        traceMsgDebug("Searching parent loader for class [" + name + "].");
                    }
                    try
                    {
                        newClass = getParent().loadClass(name);
                    }
                    catch(ClassNotFoundException cnf)
                    {
                        if (m_traceDebugFilter)
                        {
                            traceMsgDebug("Parent loader did not locate class [" + name + "].");
                        }
                        throw cnf;
                    }
                }
                if (m_traceDebugFilter)
                {
                    traceMsgDebug("Completed loading class [" + name + "].");
                }
            }
            if (resolve)
            {
                resolveClass(newClass);
            }
            return newClass;
        }
        finally
        {
            m_working.remove(name);
            // This wakes every waiter, and each one retries the add for its own name.
            notifyAll();
        }

    }

    /**
     * This method builds a TypeDescriptor including all unloaded
     *  classes in the type hierarchy.
     *
     * @param className the initial typename to build descriptor/load from.
     * @return the TypeDescriptor of the class or null if class could not be built.
     */
    TypeDescriptor examineType(String className) throws ClassNotFoundException
    {
        // return an existing type descriptor
        TypeDescriptor td = TypeDescriptor.getType(className);
        if (td != null)
        {
            return td;
        }

        ClassNode cn = parseClass(className);
        if (cn == null)
        {
            return null;
        }

        // examine the parent type first
        TypeDescriptor parentTD = examineType(cn.superName.replaceAll("/", "."));
        if (parentTD != null)
        {
            // A managed parent that is not yet initialized means its descriptor is still being
            // built further up the stack. Returning null stops the recursion from re-entering it.
            if (parentTD.m_isManaged && parentTD.isInitialized() == false)
            {
                // serves to continue but not re-entered because of a cycle
                if (m_traceDebugFilter)
                {
                    traceMsgDebug("examineType: cycle avoidance for class [" + className + "].");
                }
                return null;
            }
        }

        // next stacked activation will terminate through getType above
        td = new TypeDescriptor(cn, this);

        if (td.m_isManaged)
        {
            if (parentTD == null)
            {
                // The parent has no descriptor here (system, ignored or not parsed), so it is
                // loaded before this class is defined.
                loadClass(cn.superName.replaceAll("/", "."));
            }

            // through recursive call, load TypeDescriptor for all our field types
            for (FieldDescriptor fd : td.getFieldList())
            {
                if (fd.m_type != null)
                {
                    TypeDescriptor ftd = examineType(fd.m_type);
                    if (ftd != null)
                    {
                        if (ftd.isEnum())
                        {
                            setupEnum(ftd);
                        }
                    }
                }
            }

            if (td.m_isBindingClass)
            {
                createBindingTypeDescriptor(cn, td);
            }
            else
            {
                // Binding classes are not audited.
                auditFields(td);
                createManagedTypeDescriptor(cn, td);
            }
        }
        else if (td.isEnum())
        {
            // non-managed enums are loaded without modification
            Class<?> ret = loadIgnoredClass(className);
            assert ret != null;
            // findClass later finds this enum through findLoadedClass instead of transforming it.
            td.m_class = ret;
            return td;
        }
        assert td != null;
        return td;
    }

    /**
     * Overrides protected method in ClassLoader. Managed classes are
     * modified before they are defined.
     *
     * @param className The classname to be loaded.
     * @return the JVM's Class<?> object of the given type.
     */
    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException
    {
        // if we find a system type, get the Class from the parent
        if (isSystemPackage(className))
        {
            // System packages are never transformed. The parent loader resolves them.
            return getParent().loadClass(className);
        }

        // ignored types are loaded without modification
        if (isIgnoredPackage(className))
        {
            return loadIgnoredClass(className);
        }

        if (m_traceDebugFilter)
        {
            traceMsgDebug("findClass(" + className + ")");
        }

        TypeDescriptor td;
        td = examineType(className);
        if (td == null)
        {
            if (m_traceDebugFilter)
            {
                traceMsgDebug("Could not locate class [" + className + "].");
            }
            // null rather than an exception, so loadClass goes on to the parent loader.
            return null;
        }
        else if (td.isEnum())
        {
            if (m_traceDebugFilter)
            {
                traceMsgDebug("Loaded enum class [" + className + "].");
            }
            assert td.m_classNode == null;
            // Enums were already defined in examineType, so only the loaded class is fetched.
            Class<?> klass = findLoadedClass(className);
            assert klass != null;
            return klass;
        }

        ClassNode cn = td.m_classNode;
        td.m_classNode = null;
        assert cn != null : "ClassNode lost on " + td.getName();

        if (td.m_isManaged)
        {
            assert td != null;
            assert !td.isEnum();
            assert cn != null;

            // classes without a managed parent get the managed support members
            if (!td.m_hasManagedParent)
            {
                // Only the root managed class gets these members. Managed subclasses inherit them.
                addObjectReference(cn);
                addManagedMarkerInterface(cn);
                addComparisonMethods(cn);
                addIsLocalOptimization(cn);
            }
            
            if (td.m_isBindingClass)
            {
                modifyBindingClass(td, cn);
            }
            else
            {
                // audit field types (after all types are loaded)
                auditFieldsFinal(td);
                // Field types are audited here only after examineType has built descriptors for
                // every field type.
                modifyClass(td, cn);
                wrapMethods(td, cn);
                // This runs after wrapMethods, which skips oneway ops. Only then are oneway
                // implementations moved to their synthetic names.
                modifyOnewayVirtuals(td, cn);
            }
        }
        else
        {
            // non-Managed classes still have their methods scanned
            modifyClass(td, cn);
        }

        // The managed class was transformed and its node already dropped, so with completion
        // disabled nothing is defined. Non-managed classes are still defined.
        if (td.m_isManaged && m_classCompletionDisabled)
        {
            return null;
        }
        Class<?> newClass = completeClass(className, cn);
        td.m_class = newClass;
        return newClass;
    }

    private Class<?> completeClass(String className, ClassNode cn)
    {
        // class files from version 50 on use LocalClassWriter, which resolves
        //  common super classes through the type descriptors
        ClassWriter cw;
        // Only versions in [V1_6, 196653) get stack map frames recomputed. Every other value only
        // gets max stack and locals recomputed.
        if (cn.version >= Opcodes.V1_6 && cn.version < 196653)
        {
            // COMPUTE_FRAMES asks getCommonSuperClass for merge points. LocalClassWriter answers
            // from this loader's type descriptors instead of loading classes while one is being
            // defined.
            cw = new LocalClassWriter(this, ClassWriter.COMPUTE_FRAMES);
        }
        else
        {
            cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        }
        cn.accept(cw);
        byte[] bytes = cw.toByteArray();

        if (m_debugClasses)
        {
            // Relative to the working directory, for example a.b.C is written to
            // classes/a/b/C.class.
            String destFile = "classes" + File.separator
                + className.replace('.', File.separatorChar) + ".class";
            if (m_traceDebugFilter)
            {
                traceMsgDebug("Writing file " + destFile + " for class [" + className + "]");
            }
            File f = new File(destFile);
            f.getParentFile().mkdirs();
            try
            {
                FileOutputStream outp = new FileOutputStream(f);
                try
                {
                    outp.write(bytes);
                    outp.flush();
                }
                finally
                {
                    outp.close();
                }
            }
            catch (IOException ioex)
            {
                // A failed debug write is only traced; the class is still defined.
                traceMsgWarning("IO exception while writing file " + destFile + " for class [" + className + "]");
                traceMsgWarning(ioex.getMessage());
            }
        }

        // The package is defined first so the new class gets a Package object from this loader.
        definePackage(className);
        Class c;
        // The loaded check and defineClass run under the same monitor as loadClass. This covers
        // calls that reach here without passing through loadClass.
        synchronized (this)
        {
            assert findLoadedClass(className) == null;
            c = defineClass(className, bytes, 0, bytes.length);
        }

        return c;
    }

    /**
     * Loads a class from the class path without modifying it.
     *
     * @param className Full classname, dot notation
     * @return the defined class, or null if it could not be read
     */
    private Class<?> loadIgnoredClass(String className)
    {
        if (m_traceDebugFilter)
        {
            traceMsgDebug("Class " + className + " is in an ignored package.");
        }
        assert findLoadedClass(className) == null;
        URL classurl = m_classpath.getResource(getClassFile(className));
        // Ignored classes are only looked up locally and are never requested from the resource
        // manager.
        if (classurl == null)
        {
            traceMsgDebug("Failed to find class " + className + ".");
            return null;
        }
        try
        {
            InputStream classStream = classurl.openStream();
            ClassWriter writer;
            try
            {
                ClassReader reader = new ClassReader(classStream);
                // The writer is seeded with the reader and no flags, so the bytes are copied through
                // unchanged.
                writer = new ClassWriter(reader, 0);
                reader.accept(writer, 0);
            }
            finally
            {
                classStream.close();
            }

            byte[] bytearr = writer.toByteArray();
            return defineClass(className, bytearr, 0, bytearr.length);
        }
        catch(IOException ioe)
        {
            traceMsgWarning("Caught IO exception " + ioe.getMessage() + " parsing class file for " + className);
            System.out.println(ioe.toString());
            ioe.printStackTrace();
            return null;
        }

    }

    private String getClassFile(String name)
    {
        return name.replace('.', '/') + ".class";
    }

    /**
     * Parses a class from the class path, requesting it from the
     * resource manager if it is not found locally or by the parent.
     *
     * @param className Full classname, dot notation
     * @return the parsed class, or null
     */
    private ClassNode parseClass(String className)
    {
        // system and ignored packages are not parsed

        if (isSystemPackage(className) || isIgnoredPackage(className))
        {
            return null;
        }
        // Lookup order is the local class path, then the parent loader, then a single request to
        // the resource manager.
        ClassNode cn = parseLocalClass(className);
        if (cn == null)
        {
            try
            {
                // If our parse fails but the parent can load the class,
                //  its probably a system class.
                getParent().loadClass(className);
                return null;
            }
            catch (ClassNotFoundException e)
            {
                // Its not a system class; request it and parse again.
                requestClass(className);
                // This still returns null if the requested class did not arrive.
                return parseLocalClass(className);
            }
        }
        return cn;
    }

    private ClassNode parseLocalClass(String className)
    {
        String classLoc = className.replace('.', '/') + ".class";
        URL classurl = m_classpath.getResource(classLoc);
        if (classurl == null)
        {
            return null;
        }

        try
        {
            InputStream classStream = classurl.openStream();
            ClassNode cn = new ClassNode();
            try
            {
                ClassReader cr = new ClassReader(classStream);
                cr.accept(cn, 0);
            }
            finally
            {
                classStream.close();
            }
            // For example, asking for a.B while the file declares a/C fails with
            // NoClassDefFoundError. That is an Error, so the IOException handler below does not
            // catch it.
            if (!cn.name.replaceAll("/", ".").equals(className))
            {
                // class file does not hold the requested class
                throw new NoClassDefFoundError("wrong name: " + className + " does not match "
                                               + cn.name.replaceAll("/", "."));
            }
            return cn;
        }
        catch(IOException ioe)
        {
            traceMsgWarning("Caught IO exception " + ioe.getMessage() + " parsing class file for " + className);
            System.out.println(ioe.toString());
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Registers the dispatchable methods of a managed class (all but
     * static, synthetic, native, abstract and static initializer methods)
     * with its type descriptor and creates the type descriptor.
     *
     * @param cn the class definition being converted to a managed class.
     * @param td the type descriptor of the class
     */
    private void createManagedTypeDescriptor(ClassNode cn, TypeDescriptor td) throws ClassNotFoundException
    {

        assert td.m_isManaged;

        for (Object obj : cn.methods)
        {
            MethodNode m = (MethodNode) obj;
            // Constructors are not excluded and are registered like any other instance method.
            if (Constants.isStatic(m.access)
                || Constants.isSynthetic(m.access)
                || Constants.isNative(m.access)
                || Constants.isAbstract(m.access)
                || m.name.equals("<clinit>"))
            {
                if (m_traceDebugFilter)
                {
                    traceMsgDebug("Method [" + cn.name + "#" + m.name + m.desc + "] cannot be dispatched: " + m.access);
                }
                continue;
            }

            if (m_traceDebugFilter)
            {
                traceMsgDebug("Registering java operation [" + td.getName() + "::" + m.name + "].");
            }

            // check the return and parameter types, then
            //  add the operation to the TypeDescriptor
            checkParamType(Type.getReturnType(m.desc));
            for (Type typ : Type.getArgumentTypes(m.desc))
            {
                checkParamType(typ);
            }

            td.addMethod(td.createMethodDescriptor(m));
        }

        TypeDescriptor.createTypeDescriptor(td);
    }

    private void createBindingTypeDescriptor(ClassNode cn, TypeDescriptor td) throws ClassNotFoundException
    {
        if (m_traceDebugFilter)
        {
            traceMsgDebug("Attaching type descriptor for generated class [" + td.getName() + "].");
        }

        assert td.m_isBindingClass;

        // register all non-static, non-private methods except constructors and delete
        for (Object obj : cn.methods)
        {
            MethodNode m = (MethodNode) obj;
            if (Constants.isStatic(m.access)
                || Constants.isPrivate(m.access)
                || m.name.equals("<init>")
                || m.name.equals("delete"))
            {
                if (m_traceDebugFilter)
                {
                    traceMsgDebug("Method [" + td.getName() + "::" + m.name + "] is not a managed class virtual.");
                }
                continue;
            }

            td.addMethod(td.createMethodDescriptor(m));
        }
        TypeDescriptor.findTypeDescriptor(td);
    }

    // defines the package of the class if it is not defined yet
    private synchronized void definePackage(String className)
    {
        String pkgName = "";
        int index = className.lastIndexOf('.');
        // A class in the default package has no dot and defines no package.
        if (-1 != index)
        {
            assert Thread.holdsLock(this);
            pkgName = className.substring(0, index);
            // Check if package already loaded.
            if (getPackage(pkgName) == null)
            {
                // The package is defined at most once, because java.lang.ClassLoader rejects a
                // package that is already defined.
                definePackage(pkgName, null, null, null, null, null, null, null);
            }
        }
    }

    /**
     * Requests the resource from the resource manager before
     * locating it on the local class path.
     * @param name - the resource name
     * @return a URL object for reading the resource
     */
    @Override
    protected URL findResource(String name)
    {
        // The resource manager is asked first, then the local class path is searched.
        requestResource(name);
        return m_classpath.getResource(name);
    }

    /**
     * This method returns an Enumeration of URL objects to the resources
     * with the specified name on the local class path.
     *
     * @param      name the resource name
     * @return the resources
     */
    @Override
    protected Enumeration<URL> findResources(String name)
    {
        // No request is made here. getResources sends the request before delegating.
        return m_classpath.getResources(name);
    }

    /**
     * This method requests the resources from the resource manager and
     * returns an Enumeration of URL objects to the resources with the specified name.
     *
     * @param      name the resource name
     * @return the resources
     * @exception  IOException if an I/O error occurs
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException
    {
        requestResources(name);
        // super.getResources combines the parent's results with findResources.
        return super.getResources(name);
    }

    /**
     * Scan the fields of a class for javaService compatibility.
     * @param td type descriptor of the class
     */
    private void auditFields(TypeDescriptor td) throws ClassNotFoundException
    {
        assert ! td.m_isBindingClass;

        td.auditFields();
        for (FieldDescriptor fdesc : td.getFieldList())
        {
            Type typ = Type.getType(fdesc.m_signature);
            // Legal types, including a managed outer class, are handled before the this$ and
            // class$ check and are never reported as non-static nesting.
            if (isLegalFieldType(typ))
            {
                // a legal javaservice type cannot be @ByReference or @ByValue
                if (fdesc.m_byReference)
                {
                    td.audit("field " + fdesc.m_name + " is managed and cannot be marked @ByReference");
                }
                if (fdesc.m_byValue)
                {
                    td.audit("field " + fdesc.m_name + " is managed and cannot be marked @ByValue");
                }
            }
            else if (fdesc.m_name.startsWith("this$") || fdesc.m_name.startsWith("class$"))
            {
                // reference to a non-managed outer class
                td.audit("is nested within a non-Managed outer class, and is not static");
            }
            else if (!fdesc.m_isSynthetic)
            {
                if (fdesc.m_byReference && fdesc.m_byValue)
                {
                    td.audit("field " + fdesc.m_name + " is marked both @ByValue and @ByReference");
                }
                if (!fdesc.m_byReference && fdesc.m_byValue
                    && !isSerializableType(typ))
                {
                    // a non-legal javaservice type that is marked @ByValue
                    // must be serializable
                    td.audit("field " + fdesc.m_name + " is marked @ByValue but is not Serializable");
                }
            }
        }
        // Every problem is collected first and then reported together.
        td.checkAuditFailure();
    }

    private void auditFieldsFinal(TypeDescriptor td) throws ClassNotFoundException
    {
        assert ! td.m_isBindingClass;

        // fields of non-legal types must be marked @ByValue or @ByReference
        for (FieldDescriptor fdesc : td.getFieldList())
        {
            Type typ = Type.getType(fdesc.m_signature);
            if (! isLegalFieldType(typ))
            {
                if (! fdesc.m_byReference && ! fdesc.m_byValue)
                {
                    td.audit("field " + fdesc.m_name + " is not a primitive or @Managed type; it should be marked @ByValue or @ByReference");
                }
            }
        }

        td.checkAuditFailure();
    }

    private void modifyBindingClass(TypeDescriptor td, ClassNode cn)
    {
        if (m_traceDebugFilter)
        {
            traceMsgDebug("Modify binding class [" + cn.name + "(" + td.getName() + ")]");
        }

        assert td != null;

        // make private natives public, rewrite the constructors and
        //  add synthetic implementations for the oneway virtuals
        for (Object mobj : cn.methods.toArray())
        {
            MethodNode m = (MethodNode) mobj;
            // Private native methods are made public, so generated code in other classes can call
            // them.
            if (Constants.isPrivate(m.access) && Constants.isNative(m.access))
            {
                m.access &= ~Opcodes.ACC_PRIVATE;
                m.access |= Opcodes.ACC_PUBLIC;
            }
            if (m.name.equals("<init>"))
            {
                InsnList ilist = m.instructions;

                // rewrite the field stores of the constructor
                AbstractInsnNode next;
                for (AbstractInsnNode ihandle = ilist.getFirst(); ihandle != null; ihandle = next)
                {
                    // The successor is taken before rewritePutField, so the walk resumes from the
                    // original next node.
                    next = ihandle.getNext();
                    int opcode = ihandle.getOpcode();
                    if (opcode == Opcodes.PUTFIELD)
                    {
                        CodeFactory.rewritePutField(ilist, (FieldInsnNode) ihandle);
                    }
                }

                // insert the object creation at the pivot point of the constructor
                if(!td.m_hasManagedParent)
                {
                    // Object creation is inserted only in the root managed class.
                    ilist.insert(CodeFactory.findPivot(cn, m), CodeFactory.callCreateObject(cn));
                }

                CodeFactory.completeConstructor(cn, m);
            }
            else if (td.hasOnewayOp(m.name, m.desc))
            {

                if (m_traceDebugFilter)
                {
                    traceMsgDebug("Renaming virtual oneway op [" + m.name + "].");
                }

                // add a synthetic impl method for the oneway method
                MethodNode implMethod = new MethodNode(
                    m.access | Opcodes.ACC_SYNTHETIC,
                    syntheticMethodName(m.name),
                    m.desc,
                    m.signature,
                    m.exceptions.toArray(new String[0]));

                // A oneway binding method has no body. Its synthetic impl is created empty with
                // the same descriptor and exceptions.
                assert m.instructions == null || m.instructions.size() == 0;

                cn.methods.add(implMethod);

            }
        }
    }

    private void modifyClass(TypeDescriptor td, ClassNode cn) throws ClassNotFoundException
    {
        boolean hasByReferenceField = false;
        InsnList initializers = new InsnList();

        if (m_traceDebugFilter)
        {
            traceMsgDebug("Scanning class [" + cn.name + "].");
        }

        assert td != null;
        for (Object fobj : cn.fields.toArray())
        {
            FieldNode field = (FieldNode)fobj;
            FieldDescriptor fdesc = td.getSlot(field.name);
            if (fdesc != null && fdesc.m_byReference)
            {
                // add a static synthetic map field for the @ByReference field
                FieldNode map = new FieldNode(
                    field.access | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                    Constants.getRefMapName(field.name), "Ljava/util/concurrent/ConcurrentHashMap;", null, null);
                cn.fields.add(map);
                // create the map, store it and register it with the runtime
                initializers.add(new TypeInsnNode(Opcodes.NEW, "java/util/concurrent/ConcurrentHashMap"));
                // Stack depth after each step is NEW 1, DUP 2, <init> 1, DUP 2, PUTSTATIC 1,
                // registerFieldMap 0. The block therefore leaves the stack as it found it and can
                // be spliced into an initializer.
                initializers.add(new InsnNode(Opcodes.DUP));
                initializers.add(new MethodInsnNode(Opcodes.INVOKESPECIAL,
                                                    "java/util/concurrent/ConcurrentHashMap", "<init>", "()V"));
                initializers.add(new InsnNode(Opcodes.DUP));
                initializers.add(new FieldInsnNode(Opcodes.PUTSTATIC,
                                                   cn.name, Constants.getRefMapName(field.name), "Ljava/util/concurrent/ConcurrentHashMap;"));
                initializers.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                                                    "com/lanbeto/platform/NativeRuntime", "registerFieldMap", "(Ljava/util/concurrent/ConcurrentMap;)V"));
                hasByReferenceField = true;
            }
        }

        for (Object mobj : cn.methods)
        {
            CodeFactory.scanMethod(this, td, cn.superName, (MethodNode) mobj);
        }

        // if there is at least one field to bootstrap in, insert the initializers
        if (initializers.size() > 0)
        {

            // Nothing is inserted when the class has no @ByReference field.
            CodeFactory.updateInitializer(cn, initializers);
        }
    }

    private void modifyOnewayVirtuals(TypeDescriptor td, ClassNode cn) throws ClassNotFoundException
    {
        if (td.hasOneways() == false)
        {
            return;
        }

        for (Object mobj : cn.methods)
        {
            MethodNode m = (MethodNode) mobj;

            // Only concrete methods that are both a JBA virtual and a oneway op are renamed.
            // Abstract declarations keep their name.
            if (td.hasJBAVirtual(m.name, m.desc) && td.hasOnewayOp(m.name, m.desc)
                && !Constants.isAbstract(m.access))
            {
                // move the implementation to the synthetic name
                String syntheticName = syntheticMethodName(m.name);
                if (m_traceDebugFilter) traceMsgDebug("Moving virtual oneway method " + m.name + " implementation to " + syntheticName);
                m.name = syntheticName;
            }
        }
        return;
    }

    /**
     * Adds the object reference field and its setter.
     */
    private void addObjectReference(ClassNode cn)
    {
        cn.fields.add(new FieldNode(
            Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
            "$m_objectReference",
            "[B", null, null));

        // private void $setObjectReference(byte[]) { this.$m_objectReference=arg }
        MethodNode mn = new MethodNode(
            Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC,
            "$setObjectReference",
            "([B)V",
            null, null);
        InsnList il = mn.instructions;
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new VarInsnNode(Opcodes.ALOAD, 1));
        il.add(new FieldInsnNode(Opcodes.PUTFIELD,
                                 cn.name, "$m_objectReference", "[B"));
        il.add(new InsnNode(Opcodes.RETURN));
        // Two locals (this and the byte array) and two stack slots for the operands of PUTFIELD.
        mn.maxLocals = 2;
        mn.maxStack = 2;
        if (m_traceDebugFilter)
        {
            traceMsgDebug("Adding synthetic objectReference to class [" + cn.name + "].");
        }
        cn.methods.add(mn);
    }

    private void addManagedMarkerInterface(ClassNode cn)
    {
        if (m_traceDebugFilter)
        {
            traceMsgDebug("Adding ManagedMarker interface to class [" + cn.name + "].");
        }

        cn.interfaces.add("com/lanbeto/platform/ManagedMarker");

        // public byte[] _getObjectReference() { return this.$m_objectReference; }
        MethodNode mn = new MethodNode(
            Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
            "_getObjectReference",
            "()[B",
            null, null);
        // maxStack and maxLocals stay zero here. Both ClassWriter modes in completeClass recompute
        // them.
        InsnList il = mn.instructions;
        il.add(new VarInsnNode(Opcodes.ALOAD, 0));
        il.add(new FieldInsnNode(Opcodes.GETFIELD,
                                 cn.name, "$m_objectReference", "[B"));
        il.add(new InsnNode(Opcodes.ARETURN));
        if (m_traceDebugFilter)
        {
            traceMsgDebug("Adding synthetic _getObjectReference to class [" + cn.name + "].");
        }
        cn.methods.add(mn);
    }

    // generate equals() and hashCode() when the class does not define them
    private void addComparisonMethods(ClassNode cn)
    {
        boolean hasEquals = false;
        boolean hasHashCode = false;

        for (Object obj : cn.methods)
        {
            MethodNode mn = (MethodNode)obj;

            // Only the exact Object signatures count. An overload such as equals(Foo) still gets a
            // generated equals.
            if (mn.name.equals("equals") && mn.desc.equals("(Ljava/lang/Object;)Z"))
            {
                hasEquals = true;
            }
            if (mn.name.equals("hashCode") && mn.desc.equals("()I"))
            {
                hasHashCode = true;
            }
        }

        if (!hasEquals)
        {
            if (m_traceDebugFilter)
            {
                traceMsgDebug("Generating equals() for " + cn.name);
            }
            cn.methods.add(CodeFactory.generateEquals(cn));
        }

        if (!hasHashCode)
        {
            if (m_traceDebugFilter)
            {
                traceMsgDebug("Generating hashCode() for " + cn.name);
            }
            cn.methods.add(CodeFactory.generateHashCode(cn));
        }
    }

    // add the $m_locality field and the generated isLocal method
    void addIsLocalOptimization(ClassNode cn)
    {
        if (m_traceDebugFilter)
        {
            traceMsgDebug("Adding synthetic m_locality field to class [" + cn.name + "].");
        }

        cn.fields.add(new FieldNode(
            Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC,
            "$m_locality",
            "B", // byte
            null, null));

        cn.methods.add(CodeFactory.generateIsLocal(cn));
    }

    private void wrapMethods(TypeDescriptor td, ClassNode cn) throws ClassNotFoundException
    {
        // A snapshot is iterated because wrapMethod and wrapConstructor add wrappers to
        // cn.methods.
        for (Object mobj : cn.methods.toArray())
        {
            MethodNode m = (MethodNode) mobj;
            if (Constants.isStatic(m.access)
                || Constants.isSynthetic(m.access)
                || Constants.isNative(m.access)
                || Constants.isAbstract(m.access)
                || m.name.equals("<clinit>")
                )
            {
                if (m_traceDebugFilter)
                {
                    traceMsgDebug("Method [" + cn.name + "#" + m.name + m.desc + "] cannot be invoked over distribution.");
                }
                continue;
            }
            else if (m.name.equals("<init>"))
            {
                wrapConstructor(td, cn, m);
            }
            // oneway methods are handled by modifyOnewayVirtuals
            else if (!td.hasOnewayOp(m.name, m.desc))
            {
                // Oneway ops get no wrapper.
                wrapMethod(td, cn, m);
            }
        }
    }

    private void wrapMethod(TypeDescriptor td, ClassNode cn, MethodNode m) throws ClassNotFoundException
    {
        MethodDescriptor mDesc = td.findMethodDescriptor(m);

        // The wrapper takes the original name, access, descriptor and exceptions. Its generic
        // signature is left null.
        MethodNode wrapper = new MethodNode(m.access, m.name, m.desc, null, m.exceptions.toArray(new String[0]));
        if (mDesc.isAsync())
        {
            auditAsyncAnnotation(cn, m, mDesc);
            if (m_traceDebugFilter)
            {
                traceMsgDebug("Generate async wrapper for [" + cn.name + "#" + m.name + m.desc + "].");
            }
            wrapper.instructions.add(m_codeFactory.asyncWrapper(td, cn, m));
        }
        else
        {
            if (m_traceDebugFilter)
            {
                String wrapperType = mDesc.m_pinned ? "pinned" : "distribution";
                traceMsgDebug("Generate " + wrapperType + " wrapper for [" + cn.name + "#" + m.name + m.desc + "].");
            }
            wrapper.instructions.add(m_codeFactory.distributionWrapper(td, cn, m, mDesc));
        }

        // Copy the visible annotations to the wrapper
        wrapper.visibleAnnotations = m.visibleAnnotations;
        // The annotation lists are shared, not copied, so the impl keeps them too. Invisible
        // annotations stay only on the impl.
        wrapper.visibleParameterAnnotations = m.visibleParameterAnnotations;

        cn.methods.add(wrapper);

        // For example, foo becomes the private synthetic $fooImpl, and callers now reach the
        // wrapper.
        m.name = syntheticMethodName(m.name);
        m.access = (Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC);
    }

    private void wrapConstructor(TypeDescriptor td, ClassNode cn, MethodNode m) throws ClassNotFoundException
    {

        if (m_traceDebugFilter)
        {
            traceMsgDebug("Generate distribution wrapper for [" + cn.name + "#" + m.name + "].");
        }

        assert m.instructions != null;

        MethodNode ctorWrapper = new MethodNode(m.access, m.name, m.desc, null, m.exceptions.toArray(new String[0]));

        AbstractInsnNode node = m.instructions.getFirst();
        AbstractInsnNode nextNode;

        InsnList outerClassInit = new InsnList();

        // move the instructions up to the super constructor call into the wrapper
        while (node != null)
        {
            // Removing a node from an InsnList unlinks it, so the successor has to be read first.
            nextNode = node.getNext();

            m.instructions.remove(node);
            ctorWrapper.instructions.add(node);

            // A store into a field ahead of the super or this constructor call cannot stay behind
            // in the impl, which runs after the object exists. Each such store yields a fixup, and
            // the fixups are replayed in the wrapper after object creation.
            if (node.getOpcode() == Opcodes.PUTFIELD)
            {
                // collect fixups for field stores made before the super constructor call
                InsnList fixup = CodeFactory.checkConstructorPutField(cn, (FieldInsnNode) node);
                if (fixup != null)
                {
                    outerClassInit.add(fixup);
                }
            }
            else if (node.getOpcode() == Opcodes.INVOKESPECIAL)
            {
                MethodInsnNode mnode = (MethodInsnNode) node;
                // An INVOKESPECIAL of <init> on any other owner is only an allocation inside the
                // constructor, such as new Foo(), and does not end the prefix.
                if (mnode.name.equals("<init>") && (mnode.owner.equals(cn.superName) || mnode.owner.equals(cn.name)))
                {
                    // The matching call has already been moved, so the wrapper ends with super()
                    // or this(). If no matching call exists, the whole body moves into the wrapper
                    // and the impl keeps nothing.
                    break;
                }
            }
            node = nextNode;
        }

        // The wrapper runs in this order: the moved prefix, object creation (root managed class
        // only), the collected fixups, then the call built by constructorWrapper.
        if (!td.m_hasManagedParent)
        {
            ctorWrapper.instructions.add(CodeFactory.callCreateObject(cn));
        }

        // add the collected field store fixups after object creation
        if (outerClassInit.size() > 0)
        {
            ctorWrapper.instructions.add(outerClassInit);
        }

        ctorWrapper.instructions.add(m_codeFactory.constructorWrapper(cn, m));

        // Copy the visible parameter annotations to the wrapper
        ctorWrapper.visibleParameterAnnotations = m.visibleParameterAnnotations;

        cn.methods.add(ctorWrapper);

        // complete the remaining constructor as the synthetic impl
        CodeFactory.completeConstructor(cn, m);
        // The rest of the body becomes the private synthetic "$_init_Impl", and the public
        // constructor signature now belongs to the wrapper.
        m.name = syntheticMethodName(m.name);
        m.access = (Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC);
    }

    private void auditAsyncAnnotation(final ClassNode cn,
                                      final MethodNode m,
                                      final MethodDescriptor mDesc) throws ClassNotFoundException
    {
        ArrayList<String> failureList = new ArrayList<String>();

        final Type returnType = Type.getReturnType(m.desc);
        if (returnType.getSort() != Type.VOID)
        {
            failureList.add("Asynchronous method " + m.name + " must return void");
        }
        for (Type typ : Type.getArgumentTypes(m.desc))
        {
            if (!isDispatchableType(typ))
            {
                failureList.add("Asynchronous method " + m.name + " has illegal parameter type " + typ);
            }
        }

        if (mDesc.m_pinned)
        {
            failureList.add("Asynchronous method " + m.name + " cannot also be @Pinned");
        }

        // All failures are collected before one message is built, for example "Class a/B failed
        // class audit:  [Asynchronous method f must return void]".
        final int size = failureList.size();
        if (size > 0)
        {
            final StringBuilder auditMessage = new StringBuilder();
            auditMessage.append("Class ");
            auditMessage.append(cn.name);
            auditMessage.append(" failed class audit: ");
            for (final String s : failureList)
            {
                auditMessage.append(" [");
                auditMessage.append(s);
                auditMessage.append("]");
            }

            final String msg = auditMessage.toString();
            traceMsgWarning(msg);
            System.err.println(msg);

            // Throwing here makes loading of the class fail.
            throw new ClassNotFoundException(msg);
        }
    }

    boolean isDispatchableType(Type typ) throws ClassNotFoundException
    {
        // check if an array of anything
        if (typ.getSort() == Type.ARRAY)
        {
            typ = typ.getElementType();
        }

        // check legality of type
        if (typ.getSort() != Type.OBJECT)
        {
            // Primitives and arrays of primitives are always dispatchable.
            return true;
        }
        // java.lang.Object is accepted as a parameter type even though it is neither managed nor
        // serializable.
        if (isLegalFieldType(typ) || isSerializableType(typ) || typ.getClassName().equals("java.lang.Object"))
        {
            return true;
        }
        return false;
    }

    private boolean isEnum(ClassNode cn)
    {
        assert cn != null;
        return (cn.superName.equals("java/lang/Enum"));
    }

    private boolean isLegalFieldType(Type typ) throws ClassNotFoundException
    {
        // check if an array of anything
        if (typ.getSort() == Type.ARRAY)
        {
            typ = typ.getElementType();
        }

        if (typ.getSort() == Type.OBJECT)
        {
            // allowed (non)managed types
            if (isManagedType(typ))
            {
                return true;
            }
            String className = typ.getClassName().replaceAll("/", ".");
            if (isEnumType(className))
            {
                return true;
            }
            for (String legalType : Constants.LegalManagedTypes)
            {
                if (className.equals(legalType))
                {
                    return true;
                }
            }
            return false;
        }

        assert typ.getSort() != Type.ARRAY;
        // Primitives and arrays of primitives are legal field types.
        return true;
    }

    boolean isManagedType(Type type) throws ClassNotFoundException
    {
        if (type.getSort() == Type.ARRAY)  // array of anything legal
        {
            type = type.getElementType();
        }
        if (type.getSort() == Type.OBJECT)
        {
            return isManagedType(type.getClassName().replaceAll("/", "."));
        }
        return false;
    }

    boolean isManagedType(String typeName) throws ClassNotFoundException
    {
        // Classes in system or ignored packages are never managed. Other names go through
        // examineType, which may parse and load them.
        if (!(isIgnoredPackage(typeName) || isSystemPackage(typeName)))
        {
            TypeDescriptor td = examineType(typeName);
            if (td != null)
            {
                return td.m_isManaged;
            }
            traceMsgDebug("isManagedType: Cannot find class " + typeName + ".");
        }
        return false;
    }

    boolean isEnumType(Type type) throws ClassNotFoundException
    {
        if (type.getSort() == Type.ARRAY)  // array of anything legal
        {
            type = type.getElementType();
        }
        if (type.getSort() == Type.OBJECT)
        {
            return isEnumType(type.getClassName().replaceAll("/", "."));
        }
        return false;
    }

    boolean isEnumType(String typeName) throws ClassNotFoundException
    {
        if (!(isIgnoredPackage(typeName) || isSystemPackage(typeName)))
        {
            TypeDescriptor td = examineType(typeName);
            if (td != null)
            {
                return td.isEnum();
            }
            traceMsgDebug("isEnum: Cannot find class " + typeName + ".");
        }
        return false;
    }

    /**
     * Sets up enum types used in a method signature.
     *
     * @param typ the parameter or return type to check
     */
    private void checkParamType(Type typ) throws ClassNotFoundException
    {
        // check if an array of anything
        if (typ.getSort() == Type.ARRAY)
        {
            typ = typ.getElementType();
        }

        if (typ.getSort() == Type.OBJECT)
        {
            // enum types get their type descriptor set up
            String typeName = typ.getClassName().replaceAll("/", ".");
            // Descriptors are built for every object type in a signature, not only for enums.
            TypeDescriptor td = examineType(typeName);
            if (td != null && td.isEnum())
            {
                setupEnum(td);
            }
        }
    }

    private boolean isSerializableType(Type typ) throws ClassNotFoundException
    {
        // check if an array of anything
        if (typ.getSort() == Type.ARRAY)
        {
            typ = typ.getElementType();
        }
        if (typ.getSort() != Type.OBJECT)
        {
            // Primitives, and arrays of them, count as not serializable.
            return false;
        }
        String typeName = typ.getClassName().replaceAll("/", ".");
        TypeDescriptor td = examineType(typeName);
        if (td != null && td.m_isSerializable)
        {
            return true;
        }
        return false;
    }

    static boolean isAutoboxType(Type typ)
    {
        String cn = typ.getClassName();
        for (String t : Constants.AutoboxTypes)
        {
            if (cn.equals(t))
            {
                return true;
            }
        }
        return false;
    }

    private void setupEnum(TypeDescriptor td)
    {
        assert td != null;
        assert td.isEnum();
        // Each enum descriptor is set up only once.
        if (!td.isInitialized())
        {
            TypeDescriptor.setupEnumTypeDescriptor(td.m_class, td, td.getName());
        }
    }

    /**
     * Requests a class file from the resource manager.
     *
     * @param className name of the requested class.
     * @return false if the request was already sent, otherwise the result of sending it
     */
    private boolean requestClass(String className)
    {
        String classFile = getClassFile(className);

        // request each class file only once
        if (ResourceManager.requestAlreadySent(classFile))
        {
            // Each class file is requested at most once per ResourceManager record.
            return false;
        }

        ResourceRequest resourceRequest = ResourceRequest.createClassRequest(classFile);
        return ResourceManager.sendRequest(this, resourceRequest);

    }

    /**
     * This method requests a resource on behalf of a user application.
     *
     * @param resourceName the resource name being requested from clients
     * @return false if the request was already sent, otherwise the result of sending it
     */
    private boolean requestResource(String resourceName)
    {
        if (ResourceManager.requestAlreadySent(resourceName))
        {
            return false;
        }

        ResourceRequest resourceRequest = ResourceRequest.createGetResourceRequest(resourceName);
        return ResourceManager.sendRequest(this, resourceRequest);
    }

    private boolean requestResources(String resourceName)
    {
        if (ResourceManager.requestAlreadySent(resourceName))
        {
            return false;
        }

        ResourceRequest resourceRequest = ResourceRequest.createGetResourcesRequest(resourceName);
        return ResourceManager.sendRequest(this, resourceRequest);
    }

    /**
     * This method is common to placing/finding method impl
     * name for instrumentation/retrieval purposes.
     *
     * @param methodName name of method
     * @return synthetic name for code impl
     */
    static String syntheticMethodName(String methodName)
    {
        // For example <init> becomes $_init_Impl and foo becomes $fooImpl. Whatever places an impl
        // and whatever later looks it up must both use this method.
        if (methodName.equals("<init>"))
        {
            return "$_init_Impl";
        }
        else
        {
            return "$" + methodName + "Impl";
        }
    }

    private void initPackageFilters()
    {
        // The field is static, so each loader created replaces the list for all of them.
        SystemPackages = Constants.DefaultSystemPackages;

        String propValue = System.getProperty("com.lanbeto.platform.systemPackages");

        if (propValue != null && propValue.length() > 0)
        {
            List<String> systemList = new LinkedList<String> (Arrays.asList(Constants.DefaultSystemPackages));
            for (String s : propValue.split(File.pathSeparator))
            {
                // Empty entries in the system package list are skipped, but one in the ignored
                // list is fatal.
                if (s.length() == 0)
                {
                    // silently tolerate doubly-delimited
                    continue;
                }
                else
                {
                    traceMsgDebug("Adding system package [" + s + "] from VM config.");
                    systemList.add(s);
                }
            }
            SystemPackages = systemList.toArray(new String[0]);
        }

        propValue = System.getProperty("com.lanbeto.platform.ignoredPackages");
        m_ignoreList = new String[0];

        if (propValue != null && propValue.length() > 0)
        {
            m_ignoreList = propValue.split(File.pathSeparator);
            for (String s : m_ignoreList)
            {
                if (s.length() == 0)
                {
                    String err = "Found empty value in system value com.lanbeto.platform.ignoredPackages";
                    traceMsgWarning(err);
                    throw new RuntimeException(err);
                }
                else
                {
                    traceMsgDebug("Ignoring package [" + s + "] from VM configuration.");
                }
            }
        }
    }

    private boolean isSystemPackage(String className)
    {
        // This is a plain prefix match, so an entry a.b also matches a.bc.D.
        for (String prefix : SystemPackages)
        {
            if (className.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isIgnoredPackage(String className)
    {
        for (String prefix : m_ignoreList)
        {
            if (className.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public static native boolean isDebugTraceEnabled();

    public static native void traceMsgWarning(String message);

    public static native void traceMsgInfo(String message);

    static void traceMsgDebug(String message)
    {
        if (m_traceDebugFilter)
        {
            final String fileName;
            final int lineNumber;
            final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Normally frame 0 is getStackTrace, frame 1 is this method and frame 2 is the caller.
            // A shorter stack reports no location.
            if (stack.length > 2)
            {
                final StackTraceElement frame = stack[2];
                fileName = frame.getFileName();
                lineNumber = frame.getLineNumber();
            }
            else
            {
                fileName = null;
                lineNumber = 0;
            }
            
            traceMsgDebug(fileName, lineNumber, message);
        }
    }

    public static native void traceMsgDebug(String fileName, int lineNumber, String message);

    static native boolean isStopping();

    // notifies the resource manager of shutdown
    private static void shutdown()
    {
        ResourceManager.sendShutdown();
    }

    // ClassWriter that resolves common super classes through the
    // loader's type descriptors
    private static class LocalClassWriter extends ClassWriter
    {
        private ClassLoader m_cl;
        
        LocalClassWriter(ClassLoader cl, int flags)
        {
            super(flags);
            m_cl = cl;
        }

        private String getCommonSuperClass(String type1, TypeDescriptor td2)
        {
            // The chain of td2 is walked upward until it reaches type1. Once td2 has no parent
            // descriptor, ASM's default lookup handles the remaining parent name.
            if (type1.equals(td2.getName()))
            {
                return type1;
            }
            if (td2.getParent() != null)
            {
                return getCommonSuperClass(type1, td2.getParent());
            }
            else
            {
                // fall back to the default lookup with the parent name
                return super.getCommonSuperClass(type1, td2.m_parentName.replace('.', '/'));
            }
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2)
        {
            if (type1.equals("java/lang/Object")
                || type2.equals("java/lang/Object"))
            {
                return "java/lang/Object";
            }

            if (type1.equals(type2))
            {
                return type1;
            }

            TypeDescriptor td1;
            TypeDescriptor td2;
            try
            {
                td1 = m_cl.examineType(type1.replace('/', '.'));
                td2 = m_cl.examineType(type2.replace('/', '.'));
            }
            catch(ClassNotFoundException ex)
            {
                // This override cannot throw the checked exception, so it is rethrown unchecked.
                throw new RuntimeException(ex);
            }

            if (td1 == null && td2 == null)
            {
                return super.getCommonSuperClass(type1, type2);
            }
            // When either side is an interface, Object is answered as the common super class.
            if (td1 != null && td1.m_isInterface)
            {
                return "java/lang/Object";
            }
            if (td2 != null && td2.m_isInterface)
            {
                return "java/lang/Object";
            }

            // Exactly one side is unknown, so the ancestry of the known side is walked.
            if (td1 == null)
            {
                assert td2 != null;
                return getCommonSuperClass(type1, td2);
            }
            if (td2 == null)
            {
                assert td1 != null;
                return getCommonSuperClass(type2, td1);
            }

            // For example, with B and C both extending A and neither assignable to the other, the
            // call repeats with (A, A) and returns A.
            if (td1.isAssignableFrom(td2))
            {
                return type1;
            }
            else if (td2.isAssignableFrom(td1))
            {
                return type2;
            }
            else
            {
                // continue with both parent types
                return getCommonSuperClass(td1.m_parentName.replace('.', '/'),
                                           td2.m_parentName.replace('.', '/'));
            }

        }
    }
}
