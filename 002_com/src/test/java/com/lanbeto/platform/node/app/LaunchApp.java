package com.lanbeto.platform.node.app;

/**
 * A main that returns while a non-daemon worker still runs, or throws when given an argument.
 */
public class LaunchApp
{
    public static void main(String[] args)
    {
        if (args.length > 0)
        {
            throw new IllegalStateException("main failed: " + args[0]);
        }
        Thread worker = new Thread(() ->
        {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                return;
            }
            System.out.println("worker finished");
        });
        worker.start();
        System.out.println("main returned");
    }
}
