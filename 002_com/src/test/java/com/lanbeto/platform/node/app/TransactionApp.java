/*
 * Runs a sequence of transactions in main to show what commit, Rollback and a thrown exception
 * keep. Given any argument, it runs locks() instead, which uses several threads. Transactions
 * share objects only through the static s_note and the items array, and results are read back in a
 * separate transaction so the printed values are the committed ones. Each later step in main
 * relies on the note committed by the first.
 */
package com.lanbeto.platform.node.app;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

/**
 * Commit keeps, Rollback and exceptions undo writes and creates, triggers and notifiers fire;
 * with an argument, locks: concurrent increments, a deadlock retried and readers of a rolled-back write.
 */
public class TransactionApp
{
    /**
     * Set only by the first transaction; later transactions reach the committed note through it.
     */
    static Note s_note;

    public static void main(String[] args) throws InterruptedException
    {
        if (args.length > 0)
        {
            locks();
            return;
        }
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
                // Rollback undoes both the text change and the second Note, so read() then prints
                // kept 1.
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
                    // The exception undoes the write and leaves execute, where it is caught below,
                    // so the text stays kept.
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
                // The expected values are true false true true true true: the write to s_note
                // gives it a write lock, and fresh, created here, holds a write lock besides the
                // explicit read lock.
                System.out.println(Transaction.createdInTransaction(fresh) + " " + Transaction.createdInTransaction(s_note)
                                   + " " + Transaction.modifiedInTransaction(s_note) + " " + Transaction.hasWriteLock(s_note)
                                   + " " + Transaction.hasReadLock(fresh) + " " + Transaction.hasWriteLock(fresh)
                                   + " " + getActiveTransactionProperties().getTransactionName()
                                   + " " + getTransactionDescription());
                // Deleting fires Note.uponDelete, which prints uponDelete fresh before
                // deletedInTransaction reports true.
                ManagedObject.delete(fresh);
                System.out.println("deleted " + Transaction.deletedInTransaction(fresh));
            }
        }.execute();
        System.out.println("after " + read());
    }

    /**
     * Two threads x 300 increments of one counter, write-locked, then of another by plain reads and
     * writes; two transactions each lock and write one object and, once both did, the other (in
     * opposite order): one deadlocks and runs again. Last a reader of each isolation level reads an
     * object whose write is rolled back.
     */
    private static void locks() throws InterruptedException
    {
        // Index 0 is the write-locked counter, 3 the plain one, and 1 and 2 the pair that
        // deadlocks.
        Item[] items = new Item[4];
        new Transaction()
        {
            @Override
            protected void run()
            {
                for (int i = 0; i < items.length; i++)
                {
                    items[i] = new Item("item" + i, 0);
                }
            }
        }.execute();
        int[] deadlocks = new int[2];
        AtomicInteger started = new AtomicInteger();
        inTwoThreads(n ->
        {
            for (int i = 0; i < 600; i++)
            {
                // The first 300 iterations of each thread go to items[0] and the rest to items[3],
                // so each counter gets 2 × 300 increments.
                Item item = items[i < 300 ? 0 : 3];
                new Transaction()
                {
                    @Override
                    protected void run()
                    {
                        if (item == items[0])
                        {
                            // Write-locking before the read keeps the two threads from reading the
                            // same count, while items[3] is read and written without it.
                            Transaction.writeLockObject(item);
                        }
                        long count = item.count;
                        Thread.yield();
                        item.count = count + 1;
                    }
                }.execute();
            }
        });
        inTwoThreads(n ->
        {
            Transaction pair = new Transaction()
            {
                @Override
                protected void run()
                {
                    // Thread n locks items[1 + n] first and items[2 - n] second: thread 0 takes 1
                    // then 2, and thread 1 takes 2 then 1.
                    Transaction.writeLockObject(items[1 + n]);
                    items[1 + n].count++;
                    started.incrementAndGet();
                    // Waiting until both threads hold their first lock makes the crossed second
                    // locks deadlock every time. On the rerun, started is already 2 or more, so
                    // the wait ends at once.
                    while (started.get() < 2)
                    {
                        Thread.yield();
                    }
                    Transaction.writeLockObject(items[2 - n]);
                    items[2 - n].count += 10;
                }
            };
            pair.execute();
            deadlocks[n] = pair.getNumberDeadlocks();
        });
        new Transaction()
        {
            @Override
            protected void run()
            {
                System.out.println("counter " + items[0].count + " plain " + items[3].count + " pair "
                                   + items[1].count + " " + items[2].count + " deadlocks "
                                   + (deadlocks[0] + deadlocks[1]));
            }
        }.execute();

        // Synchronized because the writer and both readers add to it from their own threads.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        Thread writer = new Thread(() -> new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                // The uncommitted 99 is held for 800 ms and then rolled back, so items[1] stays
                // 11.
                items[1].count = 99;
                pause(800);
                seen.add("rollback");
                throw new Rollback();
            }
        }.execute());
        writer.start();
        inTwoThreads(n ->
        {
            // The readers start after 300 ms, while the writer's change is still pending.
            pause(300);
            new Transaction()
            {
                @Override
                protected void run()
                {
                    seen.add(getActiveTransactionProperties().getIsolationLevel() + " " + items[1].count);
                }
            }.execute(new Transaction.Properties(Transaction.IsolationLevel.values()[n]));
        });
        writer.join();
        System.out.println(String.join(", ", seen));
    }

    private static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // run() and the lambdas cannot throw InterruptedException, so it is wrapped as an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Runs body(0) and body(1) in two threads and waits for both. */
    private static void inTwoThreads(IntConsumer body) throws InterruptedException
    {
        Thread[] threads = {new Thread(() -> body.accept(0)), new Thread(() -> body.accept(1))};
        for (Thread t : threads)
        {
            t.start();
        }
        for (Thread t : threads)
        {
            t.join();
        }
    }

    private static String read()
    {
        // A one-element array lets the anonymous transaction hand its result out, since it cannot
        // assign a local variable.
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
