/*
 * Managed class that holds only a private runtime type string and has a protected constructor.
 */
package com.lanbeto.unclassified.eventcache;

import com.lanbeto.platform.annotation.Managed;

@Managed
class EventCacheHeader {
    protected EventCacheHeader() {
    }

    private static final String _RuntimeType = "eventcache::EventCacheHeader";
}
