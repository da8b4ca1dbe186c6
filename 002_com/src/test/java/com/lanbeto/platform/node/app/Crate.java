/*
 * Managed subclass of Item with nested and object arrays and a double, which ObjectApp round-trips
 * through a reference.
 */
package com.lanbeto.platform.node.app;

import com.lanbeto.platform.annotation.Managed;

@Managed
public class Crate extends Item
{
    int[][] grid = new int[2][3];
    boolean[] flags = new boolean[2];
    Item[] contents;
    double weight;

    public Crate(String name, long count, double weight)
    {
        super(name, count);
        this.weight = weight;
    }
}
