package com.lanbeto.platform.security.kssl;

/**
 * A structure for representing credential values.
 */
public class CredentialValue
{
}
