package com.lanbeto.platform.security.kssl;

import com.lanbeto.platform.annotation.Managed;

/**
 * The AccessControlManager class controls the activation of access
 * control contexts.  Only one principal context may exist per thread at
 * any instance in time.  Multiple access control contexts may exist on
 * a thread but only one is effective at any instance in time.
 */
@Managed
public class AccessControlManager
{
    /**
     * Not read by any Java code in this class, so the compiler will not catch a rename of this
     * field or a change to its string.
     */
    private final static String _RuntimeType = "kssl::AccessControlManager";

    /* Find out if access is enabled in a particular context for a particular resource and permission combination. */
    public final native boolean accessEnabled(
        final String resource,
        final int permission);
}
