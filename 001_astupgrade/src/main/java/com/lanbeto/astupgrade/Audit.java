package com.lanbeto.astupgrade;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

import com.lanbeto.astupgrade.ClassEntry.ChangeType;
import com.lanbeto.astupgrade.ClassEntry.ClassException;

/**
 * This code audits the changes to the managed classes to determine if ast
 * upgrade can proceed.
 */
class Audit {
    private final Classes current;
    private final Classes replacement;
    private final Report report;
    private long auditTime;
    
    private Audit() {
        current = null;
        replacement = null;
        report = null;
    }

    Audit(Classes current, Classes replacement, Report report) {
        this.current = current;
        this.replacement = replacement;
        this.report = report;
    }

    void audit() {
        long startTime = new Date().getTime();

        for (ClassEntry rce : replacement.getManagedClasses()) {
            ClassEntry cce = current.getClassEntry(rce.name);

            // A managed replacement class with no current entry is only noted, and none of the
            // audits run for it.
            if (cce == null) {
                rce.info("Not found in the current JAR files. If this is a new class, this is not a problem. If this is not a new class, the class cannot be found in the current JAR files and must be provided.");
                continue;
            }
            try {
                // The current entry is parsed here, which doAudits asserts. On a parse failure the
                // class is reported as an audit failure and skipped without audits.
                current.parse(cce);
            } catch (ClassException e) {
                replacement.auditFailure(rce, e.getMessage());
                continue;
            }
            doAudits(cce, rce);
        }

        auditTime = new Date().getTime() - startTime;
        // The count includes classes skipped above as new or unparseable.
        int count = replacement.getManagedClasses().size();
        // auditTime is in milliseconds; 1500 becomes 1.5 seconds.
        float seconds = (float)auditTime/1000;
        report.verbose(count + " replacement class" + (count == 1 ? "" : "es") +
            " audited in " + seconds + " seconds.");
    }

    private void doAudits(ClassEntry cce, ClassEntry rce) {
        report.verbose("Auditing " + rce.getJavaName());

        assert rce.isManaged();
        assert cce.hasBeenRead();

        // A class that was not managed before fails here. No other audit runs for it.
        if (cce.isManaged() == false) {
            replacement.auditFailure(rce,
                "Not @Managed in the current JAR files.");
            return;
        }

        /*
         * Don't audit the base class for managed objects
         */
        if (rce.name.equals("com/lanbeto/platform/ManagedObject")) {
            return;
        }

        // The audits that record changes on rce run first. objectMismatchTriggerAudit only sees
        // NON_TRANSPARENT after inheritanceAudit and fieldsTypeChangedAudit have run. The
        // serialVersionUID and Serializable checks are gated on rce.isChanged(). All three must
        // stay below the change-recording audits.
        inheritanceAudit(cce, rce);
        keysAudit(cce, rce);
        fieldsRemovedAudit(cce, rce);
        fieldsRemovedManagedNotFoundAudit(cce, rce);
        fieldsAddedAudit(cce, rce);
        fieldsFinalModifierAudit(cce, rce);
        fieldsEnumRemovedNotFoundAudit(cce, rce);
        fieldsEnumValueChangedAudit(cce, rce);
        fieldsTypeChangedAudit(cce, rce);        
        serialVersionAudit(cce, rce);
        serializableAudit(rce);
        objectMismatchTriggerAudit(rce);
        methodsRemovedAudit(cce, rce);
        methodsAddedAudit(cce, rce);
    }

    long getAuditTime() {
        return auditTime;
    }

    /**
     * Audit that the replacement class adds neither new keys nor new
     * fields to existing keys.
     * @param cce The current class
     * @param rce The replacement class.
     */
    private void keysAudit(ClassEntry cce, ClassEntry rce) {
        assert cce.isManaged();
        assert rce.isManaged();

        /*
         * If the keys are now empty but previously were not, this is
         * a transparent change.
         */
        HashMap rckeys = rce.getKeys();
        HashMap cckeys = cce.getKeys();

        // Removing all keys is transparent. If both versions have no keys, nothing is recorded.
        if (rckeys.isEmpty()) {
            if (!cckeys.isEmpty()) {
                rce.transparentChange("Keys removed.");
            }
            return;
        }

        /*
         * Fail if a key or a field of a key has been added.
         */
        for (Iterator iter = rckeys.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry)iter.next();
            String keyName = (String)entry.getKey();

            report.debug("audit: " + rce.getJavaName() + " key " + keyName);

            ClassEntry.Key cckey = (ClassEntry.Key)cckeys.get(keyName);
            if (cckey == null) {
                replacement.auditFailure(rce, "Unsupported addition of new key " + keyName + ".");
                // A new key is reported once, and its fields are not checked individually.
                continue;
            }

            ClassEntry.Key rckey = (ClassEntry.Key)entry.getValue();
            // Only additions fail. A key that lost fields, or whose fields were reordered, passes.
            // Example: current key fields {name} and replacement {name, id} reports id. Each new
            // field is reported separately.
            for (String field : rckey.fields) {
                boolean found = false;
                for (String ccField : cckey.fields) {
                    if (field.equals(ccField)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    replacement.auditFailure(rce, "Unsupported addition of new field " +field + " in key " + keyName + ".");
                }
            }
        }
    }

    /**
     * Audit that the current class does not have any fields that have been
     * removed.  This could be a transparent change if a "removed" field is
     * not really removed but is now static.
     * @param cce The current class.
     * @param rce The replacement class
     */
    private void fieldsRemovedAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit: fields removed " + rce.getJavaName());
        HashMap rfields = rce.getFields();

        for (Iterator iter = cce.getFields().entrySet().iterator(); iter
            .hasNext();) {
            Entry entry = (Entry)iter.next();
            FieldNode cefield = (FieldNode)entry.getValue();

            assert cefield.name.equals((String)entry.getKey());

            // Fields that were static in the current class hold no per-object state and are not
            // compared.
            if (Constants.isStatic(cefield.access)) {
                continue;
            }

            FieldNode refield = (FieldNode)rfields.get(cefield.name);

            // A field deleted outright and a field turned static both leave the instance layout.
            // Both are recorded as transparent.
            if (refield == null) {
                rce.transparentChange("Removed field " + cefield.name + ".");
                continue;
            }

            if (Constants.isStatic(refield.access)) {
                rce.transparentChange("Static added to modifier on field" +
                    cefield.name + ".");
                continue;
            }
        }
    }

    /**
     * Audit that the managed class type of a removed field can still be
     * found in the replacement classes.
     * @param cce The current class.
     * @param rce The replacement class
     */
    private void fieldsRemovedManagedNotFoundAudit(ClassEntry cce,
        ClassEntry rce) {
        report.debug("Audit: managed field removed, class not found audit " +
            rce.getJavaName());
        HashMap rfields = rce.getFields();

        for (Iterator iter = cce.getFields().entrySet().iterator(); iter
            .hasNext();) {
            Entry entry = (Entry)iter.next();
            FieldNode cefield = (FieldNode)entry.getValue();

            assert cefield.name.equals((String)entry.getKey());

            if (Constants.isStatic(cefield.access)) {
                continue;
            }

            FieldNode refield = (FieldNode)rfields.get(cefield.name);

            // We are looking for a removed field
            if (refield != null) {
                continue;
            }

            /*
             * Only object fields need to be audited.
             */
            Type t = Type.getType(cefield.desc);

            // Only plain object types are checked; primitive fields and arrays of managed classes
            // are skipped.
            if (t.getSort() == Type.OBJECT) {
                String className = t.getClassName();

                if (className.startsWith("java.")) {
                    // Java classes don't need to be included or audited
                    continue;
                }

                // The dotted name is converted back to the slash form used as the class entry key.
                ClassEntry ce = current.getClassEntry((className.replace('.',
                    '/')));
                if (ce == null) {
                    replacement.auditFailure(rce, "Cannot find class "
                        + className + " in the current JAR files for field "
                        + cefield.name + ".");
                    continue;
                }

                // The field's type is parsed before its managed flag is consulted. A parse failure
                // is reported against rce and the audit moves on to the next field.
                try {
                    current.parse(ce);
                } catch (ClassException e) {
                    replacement.auditFailure(rce, e.getMessage());
                    continue;
                }

                /*
                 * Only audit managed classes.
                 */
                if (!ce.isManaged()) {
                    continue;
                }

                /*
                 * If the managed class is no longer defined in the
                 * replacement classes, throw an audit failure.
                 */
                if (replacement.getClassEntry(ce.name) != null) {
                    continue;
                }

                replacement.auditFailure(rce, "Cannot find class "
                    + ce.getJavaName() + " for removed field "
                    + cefield.name + ".");
            }
        }
    }

    /**
     * Audit that fields have not been added to the replacement class.  This
     * could be a transparent change if the added field is static.
     * @param cce The current class.
     * @param rce The replacement class
     */
    private void fieldsAddedAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit: fields added " + rce.getJavaName());
        HashMap rfields = rce.getFields();
        HashMap cfields = cce.getFields();

        for (Iterator iter = rfields.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry)iter.next();
            FieldNode refield = (FieldNode)entry.getValue();

            assert refield.name.equals((String)entry.getKey());

            if (Constants.isStatic(refield.access)) {
                continue;
            }

            /*
             * If the field is in the replacement model and not in the current
             * model, its a new field and needs to be marked as a transparent
             * change.
             */
            FieldNode cefield = (FieldNode)cfields.get(refield.name);
            // New instance fields and fields that lost static are transparent. Fields static in
            // the replacement were skipped above.
            if (cefield == null) {
                rce.transparentChange("Added field " + refield.name + ".");
                continue;
            }

            if (Constants.isStatic(cefield.access)) {
                rce.transparentChange("Static removed from modifier on field " +
                    cefield.name + ".");
                continue;
            }
        }
    }

    /**
     * Determine if the field has been marked as final. This is a non-transparent
     * change and should fail the audit.
     * @param cce The current class.
     * @param rce The replacement class
     */
    private void fieldsFinalModifierAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit: final modifier " + rce.getJavaName());
        HashMap rfields = rce.getFields();
        HashMap cfields = cce.getFields();

        for (Iterator iter = rfields.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry)iter.next();
            FieldNode refield = (FieldNode)entry.getValue();

            assert refield.name.equals((String)entry.getKey());

            if (Constants.isStatic(refield.access)) {
                continue;
            }

            FieldNode cefield = (FieldNode)cfields.get(refield.name);
            if (cefield == null) {
                continue;
            }

            // Only a change from non-final to final fails. Dropping final, or adding a new final
            // field, passes here.
            if (!Constants.isFinal(refield.access)) {
                continue;
            }

            if (Constants.isFinal(cefield.access)) {
                continue;
            }

            /*
             * The field already was not final, but now is final.
             */
            replacement.auditFailure(rce,
                "Unsupported adding of final to modifier on field " +
                refield.name + ".");
        }
    }

    /**
     * Determine if enum fields have been removed and their enum class can
     * no longer be found in the replacement classes.
     * @param cce The current class
     * @param rce The replacement class
     */
    private void fieldsEnumRemovedNotFoundAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit fields enum field removed and not found");
        HashMap rfields = rce.getFields();

        for (Iterator iter = cce.getFields().entrySet().iterator(); iter
            .hasNext();) {
            Entry entry = (Entry)iter.next();
            FieldNode cefield = (FieldNode)entry.getValue();

            assert cefield.name.equals((String)entry.getKey());

            if (Constants.isStatic(cefield.access)) {
                /*
                 * This audit does not consider static enum fields
                 */
                continue;
            }

            FieldNode refield = (FieldNode)rfields.get(cefield.name);

            // We are looking for a removed field
            if (refield != null) {
                continue;
            }

            /*
             * Only object fields need to be audited.
             */
            Type t = Type.getType(cefield.desc);

            if (t.getSort() == Type.OBJECT) {
                String className = t.getClassName();

                if (className.startsWith("java.")) {
                    // Java classes don't need to be included or audited
                    continue;
                }

                ClassEntry ce = current.getClassEntry((className.replace('.',
                    '/')));
                if (ce == null) {
                    replacement.auditFailure(rce, "Cannot find class "
                        + className + " in the current JAR files for field "
                        + cefield.name + ".");
                    continue;
                }

                try {
                    current.parse(ce);
                } catch (ClassException e) {
                    replacement.auditFailure(rce, e.getMessage());
                    continue;
                }

                // This uses the same lookup as the managed-field audit, but for enum types. A type
                // that is neither managed nor an enum passes both audits.
                if (!ce.isEnum()) {
                    continue;
                }

                /*
                 * If an enum has been removed and is no longer defined in the
                 * replacement classes, throw an audit failure.
                 */
                if (replacement.getClassEntry(ce.name) != null) {
                    continue;
                }

                replacement.auditFailure(rce, "Cannot find class "
                    + ce.getJavaName() + " for removed field "
                    + cefield.name + ".");
            }
        }
    }

    /**
     * Determine if the values of enums used as field types have changed.
     * @param cce The current class
     * @param rce The replacement class
     */
    private void fieldsEnumValueChangedAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit fields enum value changed: " + rce.getJavaName());
        HashMap rfields = rce.getFields();
        HashMap cfields = cce.getFields();

        for (Iterator iter = rfields.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry)iter.next();
            FieldNode refield = (FieldNode)entry.getValue();

            assert refield.name.equals((String)entry.getKey());

            if (Constants.isStatic(refield.access)) {
                // This audit does not consider static enum fields
                continue;
            }

            FieldNode cefield = (FieldNode)cfields.get(refield.name);
            // Enum values are only compared for fields that are instance fields in both versions.
            // New fields and static-to-instance changes are handled by fieldsAddedAudit.
            if (cefield == null) {
                continue;
            } else if (Constants.isStatic(cefield.access)) {
                continue;
            }

            enumValueChangedAudit(rce, refield, cefield);
        }
    }

    /**
     * Determine if the field type has been changed.  This is a non-transparent
     * change.
     * @param cce The current class.
     * @param rce The replacement class
     */
    private void fieldsTypeChangedAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit: fields removed " + rce.getJavaName());
        HashMap rfields = rce.getFields();
        HashMap cfields = cce.getFields();

        for (Iterator iter = rfields.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry)iter.next();
            FieldNode refield = (FieldNode)entry.getValue();

            assert refield.name.equals((String)entry.getKey());

            if (Constants.isStatic(refield.access)) {
                continue;
            }

            FieldNode cefield = (FieldNode)cfields.get(refield.name);
            if (cefield == null) {
                continue;
            }

            // Descriptors hold erased types, so a change only in generic arguments has the same
            // desc and is not reported. An example is List<String> to List<Integer>.
            if (refield.desc.equals(cefield.desc)) {
                // Field type has not changed
                continue;
            }

            /*
             * The field type has changed.
             */
            rce.nonTransaparentChange("Type of field " + refield.name +
                " changed.");
        }
    }

    /**
     * Make sure the enum values have not been removed
     * @param rce The replacement class
     * @param refield The field in the replacement class
     * @param cefield The same field in the current class
     */
    private void enumValueChangedAudit(ClassEntry rce, FieldNode refield,
        FieldNode cefield) {
        Type t = Type.getType(refield.desc);

        // Primitive and array fields return here, so an array of enum values is not compared.
        if (t.getSort() != Type.OBJECT) {
            return;
        }

        String className = t.getClassName();

        if (className.startsWith("java.")) {
            // Object is a java class and can not be enum
            return;
        }

        report.debug("audit field " + rce.getJavaName() + "." + refield.name + " desc: " +
            refield.desc + " class: " + className + " sort: " + t.getSort());

        // Type.getClassName gives a dotted name such as com.x.Color, while class entries are keyed
        // by the slash form com/x/Color. A field type missing from the replacement set fails here
        // even if it is not an enum.
        ClassEntry rcere = replacement.getClassEntry((className.replace('.',
            '/')));
        if (rcere == null) {
            replacement.auditFailure(rce, "Cannot find class " + className +
                " in the replacement JAR files for field " + refield.name + ".");
            return;
        }

        if (!rcere.isEnum()) {
            return;
        }

        String ccClassName = Type.getType(cefield.desc)
            .getClassName();

        // A changed field type is reported by fieldsTypeChangedAudit. Here it only means the two
        // enums are different classes, so there is nothing to compare.
        if (!className.equals(ccClassName)) {
            // The field type has changed and this is not the enum field
            return;
        }

        ClassEntry ccere = current.getClassEntry(ccClassName
            .replace('.', '/'));

        if (ccere == null) {
            replacement.auditFailure(rce, "Cannot find class " + ccClassName +
                " in the current JAR files for field " + refield.name + ".");
            return;
        }

        try {
            current.parse(ccere);
        } catch (ClassException e) {
            replacement.auditFailure(rce, e.getMessage());
            return;
        }

        compareEnumFields(rce, rcere, ccere);
    }

    /**
     * Determine if the enum values in the replacement enum match those
     * of the current enum.  A difference fails the audit.
     * @param rce The replacement class
     * @param rcere The enum in the replacement classes
     * @param ccere The enum in the current classes
     */
    private void compareEnumFields(ClassEntry rce, ClassEntry rcere,
        ClassEntry ccere) {
        assert rcere.isEnum();
        assert ccere.isEnum();

        HashMap replFields = rcere.getFields();
        HashMap currfields = ccere.getFields();

        // Value sets of unequal size fail once, with a message naming the direction. The per-name
        // check below therefore only runs for equal sizes. There, any replacement name missing
        // from the current enum means a value was renamed or swapped, e.g. {RED, GREEN} against
        // {RED, BLUE}.
        if (replFields.size() != currfields.size()) {
            replacement.auditFailure(rce,
                "Unsupported "
                    + (replFields.size() > currfields.size() ? "adding of values to"
                        : "removing of values from") + " enum "
                    + rcere.getJavaName() + " being used as a field.");
            return;
        }

        // Only names are compared, as keys of unordered maps, so a reordering with the same names
        // passes. Each missing name produces its own failure.
        for (Iterator iter = replFields.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry)iter.next();

            if (!currfields.containsKey((String)entry.getKey())) {
                replacement.auditFailure(rce,
                    "Unsupported change of values in enum "
                        + rcere.getJavaName() + " being used as a field.");
            }
        }
    }

    /**
     * Determine if the inheritance has not been modifed.  A change to
     * inheritence is a non-transparent change.
     * @param cce The current class.
     * @param rce The replacement class.
     */
    private void inheritanceAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("inheritanceAudit of " + rce.getJavaName());
        String cclass = cce.getSuperName();
        String rclass = rce.getSuperName();

        // Walks both superclass chains one level at a time while the names agree. It stops when
        // the replacement chain reaches java/lang/Object or ManagedObject. Example: current A
        // extends B extends ManagedObject and replacement A extends C extends ManagedObject. B and
        // C differ on the first pass, so the loop breaks.
        while (true) {
            if (rclass.startsWith("java/") || rclass.startsWith("javax/")) {
                break;
            }

            if (rclass.equals("com/lanbeto/platform/ManagedObject")) {
                break;
            }

            if (!rclass.equals(cclass)) {
                break;
            }

            // Both ancestors are looked up under one name, since the loop only gets here when
            // rclass equals cclass.
            ClassEntry rparent = replacement.getClassEntry(rclass);
            ClassEntry cparent = current.getClassEntry(cclass);

            rclass = rparent.getSuperName();
            cclass = cparent.getSuperName();
        }

        // The stop tests look only at rclass, so this comparison catches chains that end
        // differently. For example, the replacement reaches java/lang/Object while the current
        // chain still names ManagedObject.
        if (!rclass.equals(cclass)) {
            rce.nonTransaparentChange("Inheritance modified.");
        } else {
            report.debug("replacement class " + rce.getJavaName() + " has unmodified inheritance");
        }
    }

    /**
     * Make sure that serialVersionUID for managed classes is specified,
     * non-zero and increased when the class is modified.
     * @param cce Current class entry.
     * @param rce Replacement class entry.
     */
    private void serialVersionAudit(ClassEntry cce, ClassEntry rce) {
        /*
         * A serialVersionUID is only required for changed managed classes.
         */
        if (!rce.isChanged()) {
            return;
        }

        String replacementSerialVersion = rce.getSerialVersion();

        // getSerialVersion reports a missing serialVersionUID as the string "Not Set". The same
        // marker is checked for the current class below.
        if (replacementSerialVersion.equals("Not Set")) {
            replacement.auditFailure(rce, "Required serialVersionUID is not set.");
            return;
        }

        long replacementVersion = Long.parseLong(replacementSerialVersion);
        if (replacementVersion == 0) {
            replacement.auditFailure(rce, "SerialVersionUID must be greater than 0.");
            return;
        }

        /*
         * If the current serialVersionUID is not set, use zero so the replacement
         * is still allowed to have a serialVersionUID of 1.
         */
        long currVersion = 0;
        String currentSerialVersion = cce.getSerialVersion();
        if (!currentSerialVersion.equals("Not Set")) {
            currVersion = Long.parseLong(currentSerialVersion);
        }

        // The replacement must be strictly greater. With current 3, a replacement of 3 fails and 4
        // passes. An unset current version counts as 0, so 1 passes.
        if (replacementVersion <= currVersion) {
            replacement.auditFailure(rce, "SerialVersionUID (" + replacementVersion + ") must be greater than current version (" + currVersion + ").");
            return;
        }
    }

    /**
     * Make sure that if a managed class has been changed, interface Serializable is implemented.
     * @param rce Replacement class entry.
     */
    private void serializableAudit(ClassEntry rce) {
        /*
         * Serializable is only required for changed managed classes.
         */
        if (!rce.isChanged()) {
            return;
        }
        if (!rce.isSerializable()) {
            replacement.auditFailure(rce, "Required interface Serializable not implemented.");
            return;
        }
    }

    /**
     * Make sure that if a managed class has non-transparent changes,
     * interface ObjectMismatchTrigger is implemented.
     * @param rce Replacement class entry.
     */
    private void objectMismatchTriggerAudit(ClassEntry rce) {
        // Only non-transparent changes require the trigger interface; classes with only
        // transparent changes pass.
        if (rce.getChangeType() != ChangeType.NON_TRANSPARENT) {
            return;
        }
        if (!rce.implementsObjectMismatchTrigger()) {
            replacement.auditFailure(rce, "Non-transparent changes detected, but required interface com.lanbeto.platform.ObjectMismatchTrigger not implemented.");
            return;
        }
    }    

    /**
     * Determine if methods have been removed.  This fails the audit.
     * @param cce The current class.
     * @param rce The replacement class.
     */
    private void methodsRemovedAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit: methods removed " + rce.getJavaName());
        HashMap rmethods = rce.getMethods();

        for (Iterator iter = cce.getMethods().entrySet().iterator(); iter
            .hasNext();) {
            Entry entry = (Entry)iter.next();
            MethodNode cemethod = (MethodNode)entry.getValue();

            MethodNode romethod = (MethodNode)rmethods
                .get((String)entry.getKey());

            // Methods are matched by their getMethods() key. Any current method whose key is
            // absent from the replacement fails.
            if (romethod != null) {
                continue;
            }

            replacement.auditFailure(rce,
                "Unsupported removal of existing method "
                    + cce.getMethodSignature(cemethod) + ".");
        }
    }

    /**
     * Determine if methods have been added and report them on the class.
     * @param cce The current class.
     * @param rce The replacement class.
     */
    private void methodsAddedAudit(ClassEntry cce, ClassEntry rce) {
        report.debug("Audit: methods added " + rce.getJavaName());
        HashMap rmethods = rce.getMethods();
        HashMap cmethods = cce.getMethods();

        for (Iterator iter = rmethods.entrySet().iterator(); iter.hasNext();) {
            Entry entry = (Entry)iter.next();
            MethodNode rmethod = (MethodNode)entry.getValue();
            MethodNode cmethod = (MethodNode)cmethods.get((String)entry.getKey());

            if (cmethod != null) {
                continue;
            }

            String signature = rce.getMethodSignature(rmethod);
            /*
             * Added readObjectFromStream and writeObjectToStream methods
             * are not reported.
             */
            if (signature.equals("void readObjectFromStream(com.lanbeto.platform.ManagedObjectStreamClass, java.io.ObjectInputStream)")) {
                continue;
            } else if (signature.equals("void writeObjectToStream(com.lanbeto.platform.ManagedObjectStreamClass, java.io.ObjectOutputStream)")) {
                continue;
            }

            // Added methods go to methodAdded rather than auditFailure.
            rce.methodAdded(signature);
        }
    }
}
