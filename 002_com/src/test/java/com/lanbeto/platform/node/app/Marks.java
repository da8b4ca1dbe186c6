/*
 * Managed class whose methods store into arrays through assignments and computed indexes.
 */
package com.lanbeto.platform.node.app;

import com.lanbeto.platform.annotation.Managed;

@Managed
public class Marks
{
    int last;
    int[] marks = new int[3];

    public void mark(int i)
    {
        // mark(2) sets last and marks[2] to 10, and any i outside 0 to 2 throws.
        marks[i] = (last = i * 5);
    }

    public void unmark(int i)
    {
        marks[Math.abs(i)] = -1;
    }

    public Object[] box()
    {
        Object[] box = new Object[1];
        box[0] = marks;
        return box;
    }
}
