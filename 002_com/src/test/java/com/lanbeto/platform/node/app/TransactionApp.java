package com.lanbeto.platform.node.app;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;

/**
 * N3: commit keeps, Rollback and exceptions undo writes and creates, triggers and notifiers fire.
 */
public class TransactionApp
{
    static Note s_note;

    public static void main(String[] args)
    {
        new Transaction("first")
        {
            @Override
            protected void run()
            {
                new Watcher("first");
                s_note = new Note("kept");
            }
        }.execute();

        Transaction.Result result = new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                new Watcher("second");
                s_note.text = "changed";
                new Note("dropped");
                throw new Rollback();
            }
        }.execute();
        System.out.println("result " + result + " " + read());

        try
        {
            new Transaction()
            {
                @Override
                protected void run()
                {
                    s_note.text = "failed";
                    throw new IllegalStateException("abort");
                }
            }.execute();
        }
        catch (IllegalStateException e)
        {
            System.out.println("thrown " + e.getMessage() + " " + read());
        }

        new Transaction("third")
        {
            @Override
            protected void run()
            {
                Note fresh = new Note("fresh");
                s_note.text = "edited";
                Transaction.readLockObject(fresh);
                setTransactionDescription("described");
                System.out.println(Transaction.createdInTransaction(fresh) + " " + Transaction.createdInTransaction(s_note)
                                   + " " + Transaction.modifiedInTransaction(s_note) + " " + Transaction.hasWriteLock(s_note)
                                   + " " + Transaction.hasReadLock(fresh) + " " + Transaction.hasWriteLock(fresh)
                                   + " " + getActiveTransactionProperties().getTransactionName()
                                   + " " + getTransactionDescription());
                ManagedObject.delete(fresh);
                System.out.println("deleted " + Transaction.deletedInTransaction(fresh));
            }
        }.execute();
        System.out.println("after " + read());
    }

    private static String read()
    {
        String[] text = new String[1];
        new Transaction()
        {
            @Override
            protected void run()
            {
                text[0] = s_note.text + " " + ManagedObject.cardinality(Note.class);
            }
        }.execute();
        return text[0];
    }
}
