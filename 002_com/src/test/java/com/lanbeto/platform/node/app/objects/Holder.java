/*
 * A managed object used by CallApp and ReferenceApp. cache is a @ByReference field whose committed
 * and rolled-back values those apps print. ping is an @Asynchronous one-way call that prints its
 * arguments and counts down ReferenceApp.PINGED, and twice is called two-way through
 * NativeRuntime.
 */
package com.lanbeto.platform.node.app.objects;

import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Asynchronous;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.node.app.Item;

@Managed
public class Holder
{
    @ByReference
    StringBuilder cache;
    String name;

    public Holder(String name)
    {
        this.name = name;
    }

    @Asynchronous
    public void ping(String what, int n, Item item, Mode mode, Integer boxed, long[] values)
    {
        // values must have at least two elements. The final flag is true when ping runs under a
        // transaction identifier other than the one ReferenceApp stored for the sender.
        System.out.println("ping " + what + " " + n + " " + (item == null ? "-" : item.getCount()) + " " + mode + " "
                           + boxed + " " + values[1] + " new transaction "
                           + !Transaction.getIdentifier().equals(ReferenceApp.s_sender));
        ReferenceApp.PINGED.countDown();
    }

    public long twice(long x)
    {
        // Depends on name, so a null name would throw. For example, name "h" with x 42 gives 85.
        return 2 * x + name.length();
    }

    public enum Mode
    {
        SLOW, FAST
    }
}
