/*
 * Managed type keyed uniquely by name through ByName; qty is its only mutable field, and toString
 * prints the name and then qty.
 */
package com.lanbeto.platform.node.app.store;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;

@Managed
@Key(name = "ByName", unique = true, ordered = false, fields = {"name"})
public class Stock
{
    final String name;
    long qty;

    public Stock(String name, long qty)
    {
        this.name = name;
        this.qty = qty;
    }

    @Override
    public String toString()
    {
        return name + " " + qty;
    }
}
