/*
 * Runs one transaction that creates an Item and a Crate, turns the Crate into a reference and
 * back, sums the counts over the Item extent and deletes the Item, printing each result.
 */
package com.lanbeto.platform.node.app;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;

/**
 * Managed objects created, read, written, found by extent and reference, and deleted.
 */
public class ObjectApp
{
    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                Item pen = new Item("pen", 4);
                Crate box = new Crate("box", 2, 1.5);
                // The box's count becomes 2 + 4 = 6.
                box.count += pen.count;
                box.grid[1][2] = 7;
                box.flags[1] = true;
                box.contents = new Item[] {pen};
                // The round trip gives an object equal to box, with every field written above,
                // nested arrays included.
                Crate back = (Crate) ManagedObject.referenceToObject(ManagedObject.objectToReference(box));
                System.out.println("back " + back.name + " " + back.count + " " + back.weight + " "
                                   + back.grid[1][2] + " " + back.grid[1].length + " " + back.flags[1] + " "
                                   + back.contents[0].name + " " + back.equals(box));
                long total = 0;
                // The Item extent includes the Crate, so the total is 4 + 6 = 10 over two items.
                for (Item i : ManagedObject.extent(Item.class))
                {
                    total += i.getCount();
                }
                System.out.println("total " + total + " items " + ManagedObject.cardinality(Item.class)
                                   + " crates " + ManagedObject.cardinality(Crate.class));
                // After the delete, pen reads as empty and only the Crate is left in the Item
                // extent.
                ManagedObject.delete(pen);
                System.out.println("deleted " + ManagedObject.isEmpty(pen) + " " + ManagedObject.isEmpty(box)
                                   + " items " + ManagedObject.cardinality(Item.class));
            }
        }.execute();
    }
}
