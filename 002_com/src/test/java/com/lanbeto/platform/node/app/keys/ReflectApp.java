/*
 * Inside one transaction, creates seat "r" with rank 1 and then writes its rank field through
 * java.lang.reflect.Field. It reads the seat back through a fresh ByName lookup and prints rank
 * both directly and by reflection, along with the name read the same way, to show that reflective
 * writes and reads reach the stored object.
 */
package com.lanbeto.platform.node.app.keys;

import com.lanbeto.platform.LockMode;
import java.lang.reflect.Field;

/**
 * A java.lang.reflect.Field reads and writes a managed object's fields in the store.
 */
public class ReflectApp
{
    public static void main(String[] args)
    {
        QueryApp.tx(() ->
        {
            try
            {
                Seat s = new Seat("r", 1, 1);
                Field rank = Seat.class.getDeclaredField("rank");
                // rank is package-private, so access is switched on before Field.set.
                rank.setAccessible(true);
                rank.set(s, 6L);
                Seat other = KeysApp.byName("r").getSingleResult(LockMode.NOLOCK);
                System.out.println("rank " + other.rank + " " + rank.get(other) + " name "
                                   + Seat.class.getDeclaredField("name").get(other));
            }
            catch (ReflectiveOperationException e)
            {
                // Reflective exceptions are checked and the Runnable cannot throw them, so they
                // are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }
}
