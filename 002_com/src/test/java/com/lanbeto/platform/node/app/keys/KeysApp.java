/*
 * Runs one transaction of key operations on Seat objects and prints a line for each check. A
 * second transaction then creates a seat and rolls back, and a third looks that seat up and
 * creates it again. The byName helper builds a fresh ByName query for a single name and is also
 * used by MetadiiApp and ReflectApp. Seat.show formats every result, so a lookup that finds
 * nothing prints "none".
 */
package com.lanbeto.platform.node.app.keys;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyFieldValueRangeList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyOrderedBy;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.Transaction;

/**
 * Unique lookup (also on a query first defined as a range), get-or-create, ordered iteration,
 * minimum / maximum, cardinality, a unique key violation, updateIndexes, and a rolled back create
 * that leaves no key behind.
 */
public class KeysApp
{
    public static void main(String[] args)
    {
        QueryApp.tx(() ->
        {
            // The seats are a (zone 1, rank 5), b (1, 2), c (2, 7) and d (1, 9). Only a is kept,
            // because its rank changes near the end.
            Seat a = new Seat("a", 1, 5);
            new Seat("b", 1, 2);
            new Seat("c", 2, 7);
            new Seat("d", 1, 9);
            // b is unique under ByName, so this prints "single b1/2".
            System.out.println("single " + Seat.show(byName("b").getSingleResult(LockMode.READLOCK)));
            // The same query object is given a range definition and then an exact one, so the
            // lookup below runs after its definition has been replaced.
            KeyQuery<Seat> redefined = new KeyManager<Seat>().createKeyQuery(Seat.class, "ByName");
            KeyFieldValueRangeList from = new KeyFieldValueRangeList();
            from.add("name", "c", KeyComparisonOperator.GTE);
            redefined.defineQuery(from);
            KeyFieldValueList exact = new KeyFieldValueList();
            exact.add("name", "d");
            redefined.defineQuery(exact);
            System.out.println("redefined " + Seat.show(redefined.getSingleResult(LockMode.READLOCK)));
            KeyFieldValueList more = new KeyFieldValueList();
            more.add("zone", 2);
            more.add("rank", 1L);
            // No seat is named "e" yet, so one is created from the name plus the extra zone 2 and
            // rank 1 values. The second call with the same key should return that same object, and
            // the cardinality line then counts five seats.
            Seat e = byName("e").getOrCreateSingleResult(LockMode.WRITELOCK, more);
            System.out.println("created " + Seat.show(e) + " again "
                               + e.equals(byName("e").getOrCreateSingleResult(LockMode.WRITELOCK, more))
                               + " seats " + ManagedObject.cardinality(Seat.class));
            KeyQuery<Seat> zone = new KeyManager<Seat>().createKeyQuery(Seat.class, "ByZone");
            KeyFieldValueList one = new KeyFieldValueList();
            one.add("zone", 1);
            zone.defineQuery(one);
            String down = "";
            // zone 1 holds a, b and d. ByZone orders on zone and then rank, so descending order
            // gives d1/9 a1/5 b1/2.
            for (Seat s : zone.getResults(KeyOrderedBy.DESCENDING, LockMode.NOLOCK))
            {
                down += " " + Seat.show(s);
            }
            System.out.println("zone 1" + down + " count " + zone.cardinality());
            // No defineQuery call precedes the minimum and maximum lookups on this query.
            KeyQuery<Seat> all = new KeyManager<Seat>().createKeyQuery(Seat.class, "ByZone");
            System.out.println("min " + Seat.show(all.getMinimumResult(LockMode.NOLOCK))
                               + " max " + Seat.show(all.getMaximumResult(LockMode.NOLOCK)));
            try
            {
                // "a" already exists under ByName, which is not declared non-unique, so this
                // constructor is expected to raise ObjectNotUniqueError. The printed count then
                // shows that no sixth seat was added.
                new Seat("a", 3, 3);
            }
            catch (ObjectNotUniqueError x)
            {
                System.out.println("duplicate refused, seats " + ManagedObject.cardinality(Seat.class));
            }
            // ByZone is declared mutable, so changing rank and then calling updateIndexes moves a
            // within that key. Rank 1 is now below b's 2, so the zone 1 minimum becomes a1/1.
            a.rank = 1;
            KeyManager.updateIndexes(a);
            System.out.println("updated min " + Seat.show(zone.getMinimumResult(LockMode.NOLOCK)));
        });
        // r is assigned once, which lets the lambda below capture it.
        Transaction.Result r = new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                new Seat("z", 3, 0);
                throw new Rollback();
            }
        }.execute();
        // After the rollback, the lookup of "z" is expected to print "none". Creating "z" again
        // then succeeds, because no ByName entry was left behind.
        QueryApp.tx(() -> System.out.println(r + " " + Seat.show(byName("z").getSingleResult(LockMode.NOLOCK))
                                             + " then " + Seat.show(new Seat("z", 3, 0))));
    }

    /**
     * A new query is built on every call, so callers never share definitions with one another.
     */
    static KeyQuery<Seat> byName(String name)
    {
        KeyQuery<Seat> q = new KeyManager<Seat>().createKeyQuery(Seat.class, "ByName");
        KeyFieldValueList v = new KeyFieldValueList();
        v.add("name", name);
        q.defineQuery(v);
        return q;
    }
}
