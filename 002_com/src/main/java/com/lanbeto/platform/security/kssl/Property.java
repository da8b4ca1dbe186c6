/*
 * Empty type, passed in arrays to principals, credentials and crypto contexts.
 */
package com.lanbeto.platform.security.kssl;

public class Property
{
}
