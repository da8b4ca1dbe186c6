/*
 * Command-line entry that replaces managed types. Each argument is a class name or name:version.
 * First, every named type has its instances removed, each in its own transaction. Then, for each
 * type, a managed type descriptor is created through the platform class loader, and a version
 * audit runs in a separate transaction when a version other than "Not Set" was given.
 */
package com.lanbeto.platform;

import com.lanbeto.platform.typereplacement.TypeReplacementUtil;

class TypeReplacement {
    public static void main(String[] args) throws ClassNotFoundException {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        // The cast on the next line requires the system loader to be the platform class loader.
        assert(cl.toString().startsWith("com.lanbeto.platform.classloader."));
        final com.lanbeto.platform.classloader.ClassLoader kcl = (com.lanbeto.platform.classloader.ClassLoader)cl;

        if (args.length == 0) {
            return;
        }

        final TargetClass[] targetClasses  = parseArgs(args);

        // Every removal finishes before any descriptor is created.
        for (final TargetClass targetClass : targetClasses) {
            new Transaction("type removal") {
                @Override
                public void run() {
                    TypeReplacementUtil.removeInstances(targetClass.name);
                }
            }.execute();
        }

        for (final TargetClass targetClass : targetClasses) {
            kcl.createManagedTypeDescriptor(targetClass.name);
            if (targetClass.version != null && !"Not Set".equals(targetClass.version)) {
                new Transaction("version audit") {
                    @Override
                    public void run() {
                        TypeReplacementUtil.versionAudit(targetClass.name, targetClass.version);
                    }
                }.execute();
            }
        }
    }

    /**
     * Example: "a.B:2" gives name a.B and version 2, while "a.B" leaves the version null. With
     * more than one colon, only the first two parts are used when assertions are off.
     */
    static TargetClass[] parseArgs(String [] args) {
        TargetClass [] targets = new TargetClass[args.length];
        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if (arg.contains(":")) {
                String[] parsed = arg.split(":");
                assert(parsed.length == 2);
                targets[i] = new TargetClass(parsed[0], parsed[1]);
            } else {
                targets[i] = new TargetClass(args[i]);
            }
        }

        return targets;
    }

    static class TargetClass {
        private TargetClass() {
        }

        TargetClass(String name) {
            this.name = name;
        }

        TargetClass(String name, String version) {
            this.name = name;
            this.version = version;
        }

        String name;
        String version;
    }
}
