package com.lanbeto.platform.typereplacement;

/**
 * Operations for type replacement.
 */
public final class TypeReplacementUtil
{
    /**
     * Private and never read in Java. The native methods below have no Java body, so this class's
     * behaviour is bound outside this file.
     */
    private static final String _RuntimeType = "typereplacement::TypeReplacementUtil";

    /**
     * This class cannot be instantiated.
     */
    private TypeReplacementUtil()
    {
    }

    /**
     * Remove instances of the specified class.
     *
     * @param className Name of class for which to remove instances.
     */
    public static final native void removeInstances(String className);

    /**
     * Audit the version of the specified class.
     *
     * @param className Name of class to audit.
     * @param versionIdentifier Version identifier.
     */
    public static final native void versionAudit(String className, String versionIdentifier);
}
