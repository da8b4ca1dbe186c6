/*
 * Static-only native helper that renders an Any value as text, handing the string back through an
 * OutParameter; the private constructor blocks instantiation.
 */
package com.lanbeto.platform.swbuiltin;

import com.lanbeto.platform.Any;
import com.lanbeto.platform.OutParameter;

public final class DecodeToString
{
    private final static String _RuntimeType = "swbuiltin::DecodeToString";

    /* Decodes an any into a string */
    public static final native void decodeAny(
        final Any arg,
        final OutParameter<String> data);

    private DecodeToString(
        )
    {
        super();
    }

}
