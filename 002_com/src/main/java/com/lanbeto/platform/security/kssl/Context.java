package com.lanbeto.platform.security.kssl;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.Managed;

/**
 * A Context associates the local principal with an access control context.
 * The local principal may nest access control contexts.  Access control
 * contexts then may be enabled or disabled by using the AccessControlManager
 * class.
 */
@Managed
public class Context
{
    private final static String _RuntimeType = "kssl::Context";

    /**
     * The principal names come back through the OutParameter, not as a return value.
     */
    public final native void getPrincipals(OutParameter<String[]> principals);
}
