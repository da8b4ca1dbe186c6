package com.lanbeto.platform.node.app;

import com.lanbeto.platform.Transaction;

/**
 * Loads a managed class whose methods store a field assignment into an array element, store into
 * an element whose index a static call computes, and store the array itself into another array.
 */
public class MarksApp
{
    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                Marks m = new Marks();
                m.mark(1);
                m.mark(2);
                m.unmark(-1);
                System.out.println("marks " + m.marks[0] + " " + m.marks[1] + " " + m.marks[2] + " last " + m.last
                                   + " boxed " + ((int[]) m.box()[0])[2]);
            }
        }.execute();
    }
}
