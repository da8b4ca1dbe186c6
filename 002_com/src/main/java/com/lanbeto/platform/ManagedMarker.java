package com.lanbeto.platform;

/*
 * The ManagedMarker interface is used internally to mark classes that
 * represent managed objects.  It exposes the object's reference.
 */

interface ManagedMarker
{
    /**
     * The interface is package-private, so only code in com.lanbeto.platform can call this through
     * it.
     */
    byte[] _getObjectReference();
}
