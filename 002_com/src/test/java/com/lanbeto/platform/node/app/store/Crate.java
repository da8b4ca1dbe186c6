package com.lanbeto.platform.node.app.store;

/** A stock kind of its own: notifiers of Stock see it too. */
public class Crate extends Stock
{
    public Crate(String name)
    {
        super(name, 1);
    }
}
