/*
 * Prints one line per transaction callback it receives (prepare, commit or rollback), each
 * followed by the tag.
 */
package com.lanbeto.platform.node.app;

import com.lanbeto.platform.swbuiltin.TransactionNotifier;

/** Reports the transaction it was created in. */
public class Watcher extends TransactionNotifier
{
    /**
     * Set once by the constructor and printed after every callback name, so the output of several
     * watchers can be told apart.
     */
    String tag;

    public Watcher(String tag)
    {
        this.tag = tag;
    }

    @Override
    public void onPrepare()
    {
        System.out.println("prepare " + tag);
    }

    @Override
    public void onCommit()
    {
        System.out.println("commit " + tag);
    }

    @Override
    public void onRollback()
    {
        System.out.println("rollback " + tag);
    }
}
