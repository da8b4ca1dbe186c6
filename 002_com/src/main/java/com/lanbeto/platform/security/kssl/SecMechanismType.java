package com.lanbeto.platform.security.kssl;

/**
 * Authentication mechanism to use when building a Credential
 * to hold authentication information.
 */
public enum SecMechanismType
{
    /**
     * from_ordinal indexes by declaration order, so reordering or inserting constants changes
     * which value an ordinal maps to.
     */
    MechText,
    MechKerberos,
    MechX509,
    MechUser
    ;


    /** Return the SecMechanismType from an ordinal value, which should be
     * interpretted as an opaque bit of data */
    private static SecMechanismType from_ordinal(int ordinal)
    {
        return SecMechanismType.class.getEnumConstants()[ordinal];
    }
}
