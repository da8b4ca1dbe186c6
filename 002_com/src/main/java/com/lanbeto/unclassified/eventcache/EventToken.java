/*
 * Managed class that holds only a private runtime type string and has a protected constructor.
 */
package com.lanbeto.unclassified.eventcache;

import com.lanbeto.platform.annotation.Managed;

@Managed
class EventToken {
    protected EventToken() {
    }

    private static final String _RuntimeType = "eventcache::EventToken";
}
