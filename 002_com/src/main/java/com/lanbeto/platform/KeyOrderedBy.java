package com.lanbeto.platform;

/**
 * KeyOrderedBy is a predefined generic order types
 * ASCENDING and DESCENDING
 */

public enum KeyOrderedBy
{
/**
 * Place in ascending order.
 */
    ASCENDING,
/**
 * Place in descending order.
 */
    DESCENDING
}
