/*
 * Runs its checks over three transactions: one main pass, one that rolls back, and one that reads
 * the index afterwards. s_desk is static so the same desk is used in each. find runs a ByNumber
 * key query for one number, and attempt reduces a call to "done" or the simple name of the
 * unchecked exception it threw.
 */
package com.lanbeto.platform.node.app.keys;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A unique mutable key: the index moves only on updateIndexes, a move onto a held value is
 * refused and changes nothing, a rollback puts the index back, a deleted object frees its value,
 * and key data and unknown key names.
 */
public class DuplicateApp
{
    static Desk s_desk;

    public static void main(String[] args)
    {
        QueryApp.tx(() ->
        {
            Desk one = new Desk(1);
            s_desk = new Desk(2);
            // Only the field changes here; the index still holds 2 until updateIndexes is called.
            s_desk.number = 3;
            System.out.println("before update " + (find(3) != null) + " " + s_desk.equals(find(2)));
            KeyManager.updateIndexes(s_desk);
            System.out.println("after update " + s_desk.equals(find(3)) + " " + (find(2) != null));
            s_desk.number = 1;
            // Desk one still holds 1, so this update clashes. The check after it shows whether the
            // index kept 3.
            System.out.println("clash " + attempt(() -> KeyManager.updateIndexes(s_desk)) + " " + s_desk.equals(find(3)));
            // The field is set back to the value the index holds before desk one is deleted.
            s_desk.number = 3;
            ManagedObject.delete(one);
            System.out.println("reused " + new Desk(1).equals(find(1)));
            byte[] data = KeyManager.getKeyData(s_desk, "ByNumber");
            // Reads the first int of the key data in native byte order, next to the data's length
            // in bytes. Both "ByNothing" calls go through attempt.
            System.out.println("data " + ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).getInt() + "/" + data.length
                               + " " + attempt(() -> KeyManager.getKeyData(s_desk, "ByNothing"))
                               + " " + attempt(() -> new KeyManager<Desk>().createKeyQuery(Desk.class, "ByNothing")));
        });
        new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                // The index is moved to 5 and the transaction is then rolled back; the last
                // transaction checks whether 3 is back.
                s_desk.number = 5;
                KeyManager.updateIndexes(s_desk);
                throw new Rollback();
            }
        }.execute();
        QueryApp.tx(() -> System.out.println("rolled back " + (find(5) != null) + " " + s_desk.equals(find(3))));
    }

    /**
     * getSingleResult is read without a lock and returns the desk itself, so callers test it
     * against null or compare it with equals.
     */
    static Desk find(int number)
    {
        KeyQuery<Desk> q = new KeyManager<Desk>().createKeyQuery(Desk.class, "ByNumber");
        KeyFieldValueList v = new KeyFieldValueList();
        v.add("number", number);
        q.defineQuery(v);
        return q.getSingleResult(LockMode.NOLOCK);
    }

    /**
     * Only RuntimeException and Error are caught.
     */
    static String attempt(Runnable r)
    {
        try
        {
            r.run();
            return "done";
        }
        catch (RuntimeException | Error e)
        {
            return e.getClass().getSimpleName();
        }
    }
}
