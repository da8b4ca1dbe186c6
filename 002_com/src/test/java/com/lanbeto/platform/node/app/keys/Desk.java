/*
 * Managed object with a single int field that is indexed by the mutable key ByNumber; DuplicateApp
 * looks desks up by it and moves them.
 */
package com.lanbeto.platform.node.app.keys;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.Managed;

@Managed
@Key(name = "ByNumber", fields = {"number"}, mutable = true)
public class Desk
{
    int number;

    public Desk(int number)
    {
        this.number = number;
    }
}
