package com.lanbeto.platform.node.app;

import com.lanbeto.platform.Transaction;

/**
 * Loads a managed class whose method stores a field assignment into an array element.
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
                System.out.println("marks " + m.marks[0] + " " + m.marks[1] + " " + m.marks[2] + " last " + m.last);
            }
        }.execute();
    }
}
