package com.lanbeto.platform;

/**
 * KeyComparisonOperator is an enumeration of the comparison
 * operations that can be given for a key field in a query.
 */
public enum KeyComparisonOperator
{
/**
 * Equal to the value.
 */
    EQ,
/**
 * Not equal to the value.
 */
    NEQ,
/**
 * Greater than or equal to the value.
 */
    GTE,
/**
 * Greater than the value.
 */
    GT,
/**
 * Less than or equal to the value.
 */
    LTE,
/**
 * Less than the value.
 */
    LT
}
