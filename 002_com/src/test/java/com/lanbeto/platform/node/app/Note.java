/*
 * Managed object whose delete trigger prints uponDelete and its text, which TransactionApp's
 * transcript checks.
 */
package com.lanbeto.platform.node.app;

import com.lanbeto.platform.DeleteTrigger;
import com.lanbeto.platform.annotation.Managed;

@Managed
public class Note implements DeleteTrigger
{
    String text;

    public Note(String text)
    {
        this.text = text;
    }

    @Override
    public void uponDelete()
    {
        System.out.println("uponDelete " + text);
    }
}
