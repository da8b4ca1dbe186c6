package com.lanbeto.platform;

/**
 * LockMode is an enumeration defining different lock modes
 * like NOLOCK, READLOCK, and WRITELOCK.
 */
public enum LockMode
{

/**
 * No lock is used when executing the query.
 */
    NOLOCK,
/**
 * Use a reader lock when executing the query.
 */
    READLOCK,
/**
 * Use a writer (exclusive) lock when executing the query.
 */
    WRITELOCK
}
