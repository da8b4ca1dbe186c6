/*
 * Declares a Config subtype whose type and group-kind accessors are native, each paired with a
 * private _super variant.
 */
package com.lanbeto.platform.kcs;

import com.lanbeto.platform.switchconfig.Config;

public class Configuration extends Config {
    // private constants
    private static final String _RuntimeType="kcs::Configuration";
    public native String getType();
    private native String getType_super();

    @Deprecated
    public native String getGroupKind();
    @Deprecated
    private native String getGroupKind_super();

}
