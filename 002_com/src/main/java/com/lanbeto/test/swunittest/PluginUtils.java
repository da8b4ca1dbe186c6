package com.lanbeto.test.swunittest;

/**
 * Plugin support utilities.
 */
@com.lanbeto.platform.annotation.Managed
public class PluginUtils {
    /**
     * Decode an encoded string.
     * @param encodedValue The encoded value.
     * @return The decoded value.
     */
    public final native String decodeToString(String encodedValue);

    /**
     * The value mirrors the package and class name as "swunittest::PluginUtils".
     */
    private static final String _RuntimeType = "swunittest::PluginUtils";
}
