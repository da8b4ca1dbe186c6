/*
 * Managed class with a protected constructor and only a private runtime type string.
 */
package com.lanbeto.unclassified.kdm;

import com.lanbeto.platform.annotation.Managed;

@Managed
class Configuration {
    protected Configuration() {
    }

    private static final String _RuntimeType = "kdm::Configuration";
}
