/*
 * Checks call rules on a shared Holder across four transactions run in order. The first creates
 * the holder, sets cache to "first" and calls twice two-way, plain and pinned. The second sends a
 * one-way ping and sets cache twice, then rolls back. The third prints cache, clears it and sends
 * a ping. After waiting on ReferenceApp's PINGED latch, the fourth prints cache again.
 */
package com.lanbeto.platform.node.app.objects;

import java.util.concurrent.TimeUnit;

import com.lanbeto.platform.AnyBuffer;
import com.lanbeto.platform.NativeRuntime;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.typedescriptor.MethodDescriptor;
import com.lanbeto.platform.typedescriptor.TypeDescriptor;

/**
 * Call rules: two-way sends run the method and answer through an Any; a one-way call sent by a
 * transaction that rolls back is never run; an aborted transaction that set a @ByReference field
 * several times restores the value before the first set; setting null removes the value.
 */
public class CallApp
{
    /**
     * Set in the first transaction and reused by the later ones, so the transactions must run in
     * this order.
     */
    static Holder s_holder;

    public static void main(String[] args) throws Exception
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                s_holder = new Holder("h");
                s_holder.cache = new StringBuilder("first");
                MethodDescriptor twice = null;
                // Scans every method of Holder's type descriptor. The last one named "twice" is
                // kept, and if none is found, twice stays null.
                for (MethodDescriptor md : TypeDescriptor.getType(Holder.class.getName()).getMethodList())
                {
                    twice = md.m_name.equals("twice") ? md : twice;
                }
                AnyBuffer params = new AnyBuffer();
                params.writeLong(42);
                // Both sends pass the same buffer holding 42. With name "h", twice returns 2*42+1
                // = 85.
                System.out.println("two-way " + NativeRuntime.sendTwoWay(s_holder, twice.m_opDomainId, twice.m_opTypeId,
                                                                          params).readLong()
                                   + " pinned " + NativeRuntime.sendPinnedTwoWay(s_holder, twice.m_opDomainId,
                                                                                 twice.m_opTypeId, params).readLong());
            }
        }.execute();
        new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                s_holder.ping("dropped", 0, null, Holder.Mode.SLOW, 0, new long[2]);
                s_holder.cache = new StringBuilder("second");
                s_holder.cache = new StringBuilder("third");
                throw new Rollback();
            }
        }.execute();
        new Transaction()
        {
            @Override
            protected void run()
            {
                // The rolled-back sets of "second" and "third" should leave "first" here.
                System.out.println("cache " + s_holder.cache);
                s_holder.cache = null;
                s_holder.ping("sent", 1, null, Holder.Mode.SLOW, 0, new long[2]);
            }
        }.execute();
        // The latch is shared with ReferenceApp and starts at one. The await result is ignored, so
        // the program goes on after ten seconds even if ping never ran.
        ReferenceApp.PINGED.await(10, TimeUnit.SECONDS);
        new Transaction()
        {
            @Override
            protected void run()
            {
                System.out.println("cache " + s_holder.cache);
            }
        }.execute();
        // Ends the JVM with status 0 once the last transaction completes.
        System.exit(0);
    }
}
