package com.lanbeto.platform.security.kssl;

/**
 * Constants for symbolic names to use with the access methods.
 */
public class Const
{

    /* No access rights. */
    public static final native int PermNone();

    /**
     * These values come from native calls, not compile-time constants, so they cannot be used as
     * switch case labels.
     */
    public static final native int PermRead();

    public static final native int PermWrite();

    public static final native int PermExecute();

    public static final native int PermCreate();

    public static final native int PermDestroy();

    public static final native int PermSelect();

    public static final native int PermRelate();

    /* Access rights for standard object and instance level access control checks. */
    public static final native int PermAccessAll();

    public static final native int PermAll();

    /**
     * A private constructor, so Const cannot be instantiated.
     */
    private Const(
        )
    {
        super();
    }

}
