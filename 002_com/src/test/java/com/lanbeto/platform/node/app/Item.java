/*
 * Managed base type with a name and a count; ObjectApp sums getCount over its extent.
 */
package com.lanbeto.platform.node.app;

import com.lanbeto.platform.annotation.Managed;

@Managed
public class Item
{
    String name;
    long count;

    public Item(String name, long count)
    {
        this.name = name;
        this.count = count;
    }

    public long getCount()
    {
        return count;
    }
}
