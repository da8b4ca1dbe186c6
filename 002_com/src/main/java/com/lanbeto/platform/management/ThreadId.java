/*
 * Tags each thread with an id string and a ThreadType, held in two ThreadLocals. initialize sets
 * both for the calling thread, and the getters read them back, giving the uninitialized defaults
 * on any thread that never called initialize.
 */
package com.lanbeto.platform.management;

/**
 * Class used to identify a thread and the thread type.
 */

class ThreadId
{
    static enum ThreadType
    {
        UNINITIALIZED,
        MAIN,
        NODE,
        RESET,
        CLEANUP
    }

    /**
     * Affects only the calling thread, so it must run on the thread being tagged; a later call
     * replaces both values.
     */
    static void initialize(String id, ThreadType type)
    {
        m_id.set(id);
        m_type.set(type);
    }

    static String getId()
    {
        return m_id.get();
    }

    static ThreadType getType()
    {
        return m_type.get();
    }

    private static final ThreadLocal<String> m_id = new ThreadLocal<String>()
    {
        @Override protected String initialValue()
        {
            return _UNITIALIZED_THREAD_ID;
        }
    };

    private static final ThreadLocal<ThreadType> m_type = new ThreadLocal<ThreadType>()
    {
        @Override protected ThreadType initialValue()
        {
            return ThreadType.UNINITIALIZED;
        }
    };

    private static final String _UNITIALIZED_THREAD_ID = "unitialized";
}
