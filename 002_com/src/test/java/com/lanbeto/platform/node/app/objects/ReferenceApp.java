/*
 * Runs three transactions in order. The first creates an Item and a Holder and commits cache as
 * "kept". The second sets cache and rolls back. The third prints cache and an Any round trip,
 * records its own identifier and sends an asynchronous ping. main then waits on PINGED, which
 * Holder.ping counts down, and prints whether the ping arrived.
 */
package com.lanbeto.platform.node.app.objects;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.lanbeto.platform.Any;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.node.app.Item;

/**
 * A @ByReference field keeps committed values and loses aborted ones, an @Asynchronous call
 * runs after its sender commits in a transaction of its own, an Any carries a managed object; the
 * node ends once main returns.
 */
public class ReferenceApp
{
    /**
     * One count, for the single ping that this program and CallApp each expect.
     */
    static final CountDownLatch PINGED = new CountDownLatch(1);
    static Holder s_holder;
    static Item s_pen;
    /**
     * Read by Holder.ping, possibly on another thread, so it is volatile to make the write visible
     * there.
     */
    static volatile Transaction.Identifier s_sender;

    public static void main(String[] args) throws Exception
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                s_pen = new Item("pen", 4);
                s_holder = new Holder("h");
                s_holder.cache = new StringBuilder("kept");
            }
        }.execute();
        new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                s_holder.cache = new StringBuilder("dropped");
                throw new Rollback();
            }
        }.execute();
        new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                // Expected to print "kept" here, because the "dropped" value was rolled back. The
                // Any check wraps s_pen and compares the object it returns.
                System.out.println("cache " + s_holder.cache + " any " + new Any(s_pen).get().equals(s_pen));
                // Recorded before the send, so ping can tell whether it runs in a different
                // transaction.
                s_sender = Transaction.getIdentifier();
                s_holder.ping("hello", 3, s_pen, Holder.Mode.FAST, 7, new long[] {1, 2});
                try
                {
                    // The pause holds the sender open, so a ping that ran before commit would
                    // print ahead of "sender done".
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep aborts the sender, so the ping is not delivered.
                    throw new Rollback();
                }
                System.out.println("sender done");
            }
        }.execute();
        // Prints false if no ping counted down within ten seconds.
        System.out.println("pinged " + PINGED.await(10, TimeUnit.SECONDS));
    }
}
