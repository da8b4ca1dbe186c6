/*
 * Turns report bytes into a string through one native method on a managed object.
 */
package com.lanbeto.platform.swbuiltin;

import com.lanbeto.platform.annotation.Managed;

@Managed
public class AdminReportDecoder
{
    private final static String _RuntimeType = "swbuiltin::AdminReportDecoder";

    /* Returns the report decoded to string */
    public final native String decodeToString(
        final byte[] data);
}
