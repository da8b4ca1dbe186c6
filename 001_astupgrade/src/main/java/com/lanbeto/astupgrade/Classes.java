package com.lanbeto.astupgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.lanbeto.astupgrade.ClassEntry.ClassException;
import com.lanbeto.astupgrade.ClassEntry.State;

/**
 *  Relationship between JAR files and classes
 *  
 *  This is the primary repository for classes. When a 
 *  class is read, it is found in the class map. As classes
 *  are parsed, managed classes are placed into a list.
 */
class Classes 
{
    /**
     * Hidden constructor to prevent this from being invoked
     */
    private Classes() {
        name = "";
        jars = null;
        report = null;
    }

    /**
     * Constructor to create the base set of classes.
     * @param name Name of this set of classes, used in messages
     */
    Classes(String name, Jars jars, Report report) {
        this.name = name;
        this.jars = jars;
        this.report = report;
        // Insertion order is kept, so classes are parsed and reported in the order they were found
        // in the JAR files.
        this.classHash = new LinkedHashMap<String, ClassEntry>(InitialHashCapacity);
        this.managedClassList = new ArrayList<ClassEntry>();
        this.auditFailureClassList = new LinkedHashMap<String, ClassEntry>();
        this.knownNonManagedPackages = new HashSet<String>();
        this.ignoredJars = new HashSet<String>();
    }
    
    /**
     * Name of this set of classes
     */
    final String name;
    
    /**
     * Find all of the classes in the JAR files, but don't parse them.
     *
     */
    void findAllClasses() {
        long startTime = new Date().getTime();
        
        // JAR files are scanned in order, and the first JAR holding a class wins. Later copies
        // only produce an info message.
        for(int idx=0;idx < jars.size();idx++) {
            JarFile jar = jars.getJarFile(idx);
            report.verbose("Looking for classes in " + name + " JAR file "
                    + jar.getName());
            
            Enumeration<JarEntry> jarEntries = jar.entries();
            while(jarEntries.hasMoreElements()) {
                JarEntry jarEntry = jarEntries.nextElement();
                
                // Only want class files we haven't found previously
                if (!jarEntry.getName().endsWith(".class")) {
                    continue;
                }
                // The key is the internal name with '/' separators, matching the superclass names
                // in bytecode so parent lookups find it.
                String className = jarEntry.getName().replace(".class", "");
                ClassEntry entry = classHash.get(className);
                
                if (entry == null) {
                    entry = new ClassEntry(jar, jarEntry, report);
                    report.debug(name + ": found class " + entry.name);
                    classHash.put(entry.name, entry);
                    continue;
                }
                
                /*
                 * Skip. Class was found in multiple JARs. 
                 * Report the class was in multiple JAR files.
                 */
                entry.info("Found in multiple JAR files. Using "
                            + entry.jarFile.getName() + ", ignoring "
                            + jar.getName() + ".");
            }
        }
                
        // Elapsed milliseconds; for example, 1500 is reported as 1.5 seconds.
        findTime = new Date().getTime() - startTime;
        float findSecs = ((float)findTime / 1000);
        
        report.verbose(classHash.size() + " " + name + " class" 
                + (classHash.size() == 1 ? "" : "es") 
                + " found in "+ jars.size() + " JAR file" 
                + (jars.size() == 1 ? "" : "s") 
                + " in " + findSecs + " seconds.");
    }
    
    /**
     * Scan and parse only managed classes and enums
     */
    void findClassesOfInterest() {
        long startTime = new Date().getTime();

        /*
         * Grab a list of all of the classes so the class hash can be
         * modified while parsing.
         */
        Iterator<ClassEntry> classIter = classHash.values().iterator();
        // The names are copied first because parse can add known-package skeletons to classHash.
        // Changing the map while iterating its values would throw ConcurrentModificationException.
        ArrayList<String> allClasses = new ArrayList<String>();
        report.debug(name + ": Looking for " + name + " managed classes and enums");
        
        while(classIter.hasNext()) {
            allClasses.add(classIter.next().name);
        }

        /*
         * Walk all of the classes that we found and parse them.
         */
        for(String className : allClasses) {
            // Classes already parsed as someone's parent return immediately from parse.
            ClassEntry entry = classHash.get(className);
            
            try {
                // A failed parent walk has already been recorded through auditFailure, so the loop
                // just moves on to the next class.
                parse(entry);
            } catch (ClassException ce) {
                // A class that could not be read is recorded here. It stays unread, so a later
                // parse tries the read again.
                // User error messages are printed at higher levels
                if (entry.getState() != State.FAILED) {
                    auditFailure(entry, ce.getMessage());
                }
            }
        }
        
        parseTime = new Date().getTime() - startTime;
        float parseSecs = ((float)parseTime / 1000);
        report.verbose(classHash.size() + " " + name + " class" 
                + (classHash.size() == 1 ? "" : "es") 
                + " parsed in " + parseSecs + " seconds.");
    }
    
    /**
     * Add a list of known classes to the list. Known classes are added
     * to the hash of classes as skeleton entries unless an entry for
     * them already exists.
     */
    void addKnownClasses(KnownClasses knownClasses) {
        /*
         * Add the known managed and non-managed classes
         */
        for(String knownItem : knownClasses.getKnownManagedClassesList()) {
            // For example, "a.b.C" becomes "a/b/C" to match the classHash keys.
            String internalName = knownItem.replace(".", "/");
            
            // Don't add a class if we have an entry for it.
            if (classHash.containsKey(internalName)) {
                continue;
            }
            report.debug("Adding known managed class " + knownItem);
            ClassEntry entry = new ClassEntry(internalName, State.KNOWN_MANAGED, report);
            classHash.put(internalName, entry);
        }
        
        for(String knownItem : knownClasses.getKnownNonManagedClassesList()) {
            String internalName = knownItem.replace(".", "/");
            
            // Don't add a class if we have an entry for it.
            if (classHash.containsKey(internalName)) {
                continue;
            }
            
            report.debug("Adding known managed class " + knownItem);
            ClassEntry entry = new ClassEntry(internalName, 
                            State.KNOWN_NOT_MANAGED, report);
            classHash.put(internalName, entry);
        }
        
        /*
         * Add the non-managed packages
         */
        for(String knownPackage : knownClasses.getKnownNonManagedPackagesList()) {
            // Stored with '/' separators to match the package prefixes checked in
            // getKnownNonManaged.
            String internalPackage = knownPackage.replace(".", "/");
            report.debug("Added known non-managed package " + knownPackage);
            knownNonManagedPackages.add(internalPackage);
        }
    }
    
    /**
     * Gets the list of managed classes.
     */
    ArrayList<ClassEntry> getManagedClasses() {
        return managedClassList;
    }

    /**
     * Get the list of classes that have been changed
     */
    ArrayList<ClassEntry> getChangedClasses() {
        ArrayList<ClassEntry> changed = new ArrayList<ClassEntry>();
        
        for(ClassEntry entry : managedClassList) {
            // getChangeType asserts a managed class. Every entry in managedClassList went through
            // setupManaged, so the assertion holds.
            if (entry.getChangeType() == ClassEntry.ChangeType.UNCHANGED) {
                continue;
            }
            changed.add(entry);
        }
        return changed;
    }
    
    /**
     * Gets the collection of all of the classes
     */
    Collection<ClassEntry> getAllClasses() {
        return classHash.values();
    }

    /**
     * Parse a class if it hasn't been parsed. When a class is parsed,
     * the supporting data structures are used, allocated and populated.
     * This is a little painful to do all at one, so they are done
     * the first time they are needed and then stored for later 
     * lookup. All lookups of class data must go through this method.
     * 
     * If an exception is thrown, the class is failed.
     * 
     * @param entry Class to parse
     */
    void parse(ClassEntry entry) throws ClassException {
        report.debug(name + ": classes.parse: " + entry.name);
        
        /*
         * See if the class has already been read.
         */
        if (entry.hasBeenRead()) {
            // Skeleton entries and previously parsed classes both end up here without being read
            // again.
            State state = entry.getState();
            report.debug(name + ": " + entry.name + " already read: " + state);

            // If the operation failed, just return a failure without
            // keeping the exception information. The failure would've
            // already been logged.
            if (state == State.FAILED) {
                // A new exception without the original cause is raised on every later lookup of a
                // failed class.
                throw new ClassException("parsing " + entry.getJavaName()
                        + " failed in " + name + " JAR files");
            }
            
            assert(state == State.MANAGED
                        || state == State.NOT_MANAGED
                        || state == State.KNOWN_MANAGED
                        || state == State.KNOWN_NOT_MANAGED
                        || state == State.ENUM);
            return;
        }
        
        // If reading throws, the entry stays unread with state NOT_KNOWN, and a later parse call
        // tries the read again.
        entry.readClass();
        
        // The uber superclass has no parent, but is not managed
        if (entry.name.equals("java/lang/Object")) {
            entry.setupNotManaged();
            return;
        }
        
        // Enums are processed specially
        if (isEnum(entry)) {
            entry.setupEnum();
            return;
        }

        try {
            // Parents are parsed first so inheritsManaged can rely on their final states.
            parseParents(entry);
        } catch (ClassException cex) {
            entry.setupFailed();
            auditFailure(entry, cex.getMessage());
            // Rethrown so that a child whose parent walk reached this class fails as well.
            throw cex;
        }
        
        /*
         * Check to see if the class has @Managed marked up or if
         * it is a child of a @Managed class.
         */
        if (!entry.hasManagedAnnotation() && !inheritsManaged(entry)) {
            entry.setupNotManaged();
        } else {
            entry.setupManaged();
            // Each class is parsed once, so it is added to this list at most once.
            managedClassList.add(entry);
        }
    }
        
    /**
     * Load the bytecode information for the class. If any
     * part of the superclass chain is found to be undefined, the class
     * is slated for failure.
     */
    private void parseParents(ClassEntry entry) throws ClassException {
        assert(entry.hasBeenRead());
        String superName = entry.getSuperName();
        
        /*
         * Read in all of the superclasses as needed.
         * 
         * Known classes aren't read - they have no keys, no fields, and have no change.
         */
        while(!superName.startsWith("java/") 
                    && !superName.startsWith("javax/")
                    && !superName.equals("com/lanbeto/platform/ManagedObject")) 
        {
            // This lookup may create a skeleton entry for a class in a known non-managed package.
            ClassEntry parentClassEntry = getClassEntry(superName);

            if (parentClassEntry == null) {
                String msg = "Problem finding or parsing parent class " 
                        + superName.replace('/', '.') 
                        + " in the " + name + " JAR files.";
                throw new ClassException(msg);
            }
            
            // Stop early for known superclasses. They don't get read or compared.
            if (parentClassEntry.isKnown()) {
                // Known entries have a fixed superclass and are not read, so the walk ends here.
                break;
            }

            // Parse the parent if it hasn't been parsed
            if (!parentClassEntry.hasBeenRead()) {
                // This recursion walks the parent's own ancestors before the walk continues from
                // its superclass.
                parse(parentClassEntry);
            }

            // Catch superclasses that failed to parse. That also makes this
            // class fail.
            if (parentClassEntry.getState() == State.FAILED) {
                // A parent already in the FAILED state makes this class fail too.
                throw new ClassException("Problem finding or parsing parent class " 
                        + parentClassEntry.getJavaName()
                        + " in the " + name + " JAR files.");
            }
            
            superName = parentClassEntry.getSuperName();
        }
    }
    
    /**
     * Determines if the class derives from MananagedObject. 
     * It may either directly derive from ManagedObject or
     * its parent derives from ManagedObject.
     * 
     * If an exception is thrown, the class is failed.
     * 
     * @param entry Class to check
     * @return true if the class inherits from MananagedObject, false otherwise
     */
    boolean inheritsManaged(ClassEntry entry) throws ClassException {
        String superName = entry.getSuperName();
        report.debug(name + ": " + entry.name + ", super: " + superName);
                
        // Break on Object
        if (superName.equals("java/lang/Object")) {
            return false;
        }
        
        // Break on either java or java extension
        if (superName.startsWith("java/") || superName.startsWith("javax/")) {
            return false;
        }
        
        if (superName.equals("com/lanbeto/platform/ManagedObject")) {
            return true;
        }
        // parseParents has already placed every walked ancestor in classHash, including skeletons
        // from known packages, so this lookup is not null.
        ClassEntry parentClassEntry = classHash.get(superName);
        State state = parentClassEntry.getState();
        parse(parentClassEntry);
        assert(state == State.MANAGED
                    || state == State.KNOWN_MANAGED
                    || state == State.KNOWN_NOT_MANAGED
                    || state == State.NOT_MANAGED
                    || state == State.ENUM);
        // One level is enough. A MANAGED parent already accounts for its own ancestors, and a
        // NOT_MANAGED parent means none of them were managed.
        return (state == State.MANAGED || state == State.KNOWN_MANAGED);
    }

    /**
     * Determine if the class is an enum.
     * 
     * @param entry Class to check
     * @return true if the class is an enum, false otherwise
     */
    boolean isEnum(ClassEntry entry) {
        // Only direct subclasses of java/lang/Enum match. A constant with its own class body
        // extends the enum class instead.
        return entry.getSuperName().equals("java/lang/Enum");
    }

    /**
     * Gets a ClassEntry.
     * 
     * @param className Fully qulified name of the class
     * @return The class, or null if not found
     */
    ClassEntry getClassEntry(String className) {
        ClassEntry entry = classHash.get(className);
        
        /*
         * The entry just wasn't in JAR files. See if it is in a package
         * we know about. That's not an error, so don't report an error.
         */
        if (entry == null) {
            // This may add a skeleton entry to classHash as a side effect.
            entry = getKnownNonManaged(className);
        }
        return entry;
    }
    
    /**
     * Total number of class entries held during the audit process.
     */
    int getTotalNumberOfClasses() {
        return classHash.size();
    }
    
    /**
     * Total time it took to do the findAllClasses()
     */
    long getFindAllClassesTime() {
        return findTime;
    }
    
    /**
     * Total time it took to do the parse pass.
     *
     */
    long getParseTime() {
        return parseTime;
    }
    
    /**
     * Add a failure message to the class entry and keep track of the
     * class that that failure occurred in.
     * @param entry Class which failed audit
     * @param message Failure message
     */
    void auditFailure(ClassEntry entry, String message) {
        String name = entry.getJavaName();
        report.verbose(name + " : " + message);
        // Each call adds the message to the class, but the class is listed only once. The list
        // keeps the order of first failure.
        entry.auditFailure(message);

        // Only track a failure once
        if (!auditFailureClassList.containsKey(name)) {
            auditFailureClassList.put(name, entry);
        }
    }
    
    /**
     * All of the classes that failed audit, by Java name.
     */
    LinkedHashMap<String, ClassEntry> getAuditFailureClasses() {
        return auditFailureClassList;
    }
    
    /**
     * Gets the unchanged managed classes with a changed parent class.
     */
    ArrayList<ClassEntry> getChildrenOfChangedClasses() {
        ArrayList<ClassEntry> unchangedChildren = new ArrayList<ClassEntry>();
        
        for(ClassEntry entry : getManagedClasses()) {
            if (entry.isChanged() || entry.isKnown()) {
                continue;
            }
            
            // Any changed ancestor counts, not only the direct parent.
            if (parentClassChanged(entry)) {
                if (!unchangedChildren.contains(entry)) {
                    unchangedChildren.add(entry);
                }
            }
        }
        return unchangedChildren;
    }
    
    /**
     * Find out if the parent derives from a class that has been changed.
     */
    private boolean parentClassChanged(ClassEntry entry) {
        String superName = entry.getSuperName();
        
        // Break on either java or java extension
        while(!superName.startsWith("java/") 
                && !superName.startsWith("javax/")
                && !superName.equals("com/lanbeto/platform/ManagedObject")) {
            
            // The parents of managed classes were all resolved during parsing, so this lookup
            // finds an entry.
            ClassEntry parent = getClassEntry(superName);
            
            if (parent.isKnown()) {
                break;
            }
            
            // For example, C with unchanged parent B, whose parent A changed, returns true.
            if (parent.isChanged()) {
                return true;
            }
            superName = parent.getSuperName();
        }
        return false;
    }
    
    /**
     * Determine if a class is in a known non-managed package. If so,
     * a skeletal known non-managed entry is created and added to the
     * class hash.
     * @param className Name with '/' separators between packages
     * @return The new entry, or null if the class is not in a known package
     */
    private ClassEntry getKnownNonManaged(String className) {
        /*
         * For a class a/b/c/D, the packages a/b/c, a/b and a are
         * checked in turn against the known non-managed packages.
         */
        String name = className;
        
        // For "a/b/c/D" the packages "a/b/c", "a/b" and "a" are tried in turn. A name with no '/'
        // returns null at once.
        for(int idx = name.lastIndexOf('/'); idx != -1;idx = name.lastIndexOf('/')) {
            name = name.substring(0, idx);
            if (knownNonManagedPackages.contains(name)) {
                ClassEntry entry = new ClassEntry(className, State.KNOWN_NOT_MANAGED, report);
                // The skeleton is cached so later lookups find it directly in classHash.
                classHash.put(className, entry);
                return entry;
            }
        }
        return null;
    }
    
    /**
     * This is only the starting size; the map grows as classes are added.
     */
    private final int InitialHashCapacity = 64;

    /**
     * JAR files this process works against
     */
    private final Jars jars;
    
    /**
     * Report to track results
     */
    private final Report report;
    
    private KnownClasses knownClasses;
    
    /**
     *  All of the classes we've found by looking through the
     *  JAR files.
     */
    private LinkedHashMap<String, ClassEntry> classHash;
    
    /**
     * Managed classes
     */
    private ArrayList<ClassEntry> managedClassList;
    
    /**
     * Classes in audit failure. This may include things that
     * were junk entries in the JAR file.
     */
    private LinkedHashMap<String, ClassEntry> auditFailureClassList;
    
    /**
     * Names of known non-managed packages
     */
    private HashSet<String> knownNonManagedPackages;
    
    private HashSet<String> ignoredJars;
    
    /**
     * Time it took to do findAllClasses() pass.
     */
    private long findTime;
    
    /**
     * Time it took to do the parse() pass.
     */
    private long parseTime;
}
