package com.lanbeto.platform.node.app;

/**
 * System.exit inside the application ends the node after the shutdown hooks ran.
 */
public class ExitApp
{
    public static void main(String[] args)
    {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("hook ran")));
        System.out.println("exiting");
        System.exit(3);
        System.out.println("not reached");
    }
}
