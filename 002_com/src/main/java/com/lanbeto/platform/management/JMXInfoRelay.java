/*
 * Non-instantiable holder for a native method that hands a URL, domain and type string to native
 * code.
 */
package com.lanbeto.platform.management;

final class JMXInfoRelay
{
    private final static String _RuntimeType = "management::JMXInfoRelay";

    private JMXInfoRelay()
    {
    }

    final static native void setJMXInfo(String url,
                                        String domain,
                                        String type);
}
