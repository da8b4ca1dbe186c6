/*
 * Builds seven seats in one transaction, then turns each argument into a ByZone range query and
 * prints its result on the same line as the query text. run parses the terms, and indexOf together
 * with OPS maps each operator symbol to a KeyComparisonOperator name. The optional prefix chooses
 * minimum, maximum, count or the order of the full result list. tx is the transaction wrapper that
 * the other key apps use.
 */
package com.lanbeto.platform.node.app.keys;

import com.lanbeto.platform.KeyComparisonOperator;
import com.lanbeto.platform.KeyFieldValueRangeList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyOrderedBy;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.Transaction;

/**
 * Runs ordered key queries given as arguments over a fixed set of seats, one output line each:
 * "[min:|max:|desc:|count:]field op value[,field op value...]" on key ByZone; ops == != >= > <= <. A query that throws prints its exception's name.
 */
public class QueryApp
{
    /**
     * Pairs of symbol and enum constant name. Symbols sit at even positions, and each name follows
     * its symbol.
     */
    private static final String OPS = "== EQ != NEQ >= GTE > GT <= LTE < LT";

    public static void main(String[] args)
    {
        tx(() ->
        {
            // Each entry is name, zone and rank. m and n share zone 1 and rank 5, which ByZone
            // allows because it is declared non-unique, while every name stays distinct for
            // ByName.
            String[] seats = {"m 1 5", "k 1 2", "x 2 7", "b 1 9", "q 3 4", "a 2 1", "n 1 5"};
            for (String s : seats)
            {
                String[] p = s.split(" ");
                new Seat(p[0], Integer.parseInt(p[1]), Long.parseLong(p[2]));
            }
            for (String query : args)
            {
                try
                {
                    // run's result starts with a space when it is not empty, so the line reads
                    // "query = ...". A query with no matches prints just "query =".
                    System.out.println(query + " =" + run(query));
                }
                catch (RuntimeException | Error e)
                {
                    System.out.println(query + " = " + e.getClass().getSimpleName());
                }
            }
        });
    }

    private static String run(String query)
    {
        // For example, "min:zone==1" gives {"min", "zone==1"}, while "zone==1" gives {"",
        // "zone==1"}. The limit of 2 keeps any later colon inside the terms.
        String[] mode = query.contains(":") ? query.split(":", 2) : new String[] {"", query};
        KeyFieldValueRangeList list = new KeyFieldValueRangeList();
        for (String term : mode[1].split(","))
        {
            // The split happens between a letter and an operator character, and after "=", "<" or
            // ">" when a non-operator character follows. So "rank>=3" becomes {"rank", ">=", "3"}
            // and "zone!=2" becomes {"zone", "!=", "2"}, because "!" is not in the lookbehind set.
            String[] t = term.split("(?<=[a-z])(?=[=!<>])|(?<=[=<>])(?=[^=<>])");
            // The value's type follows the Seat field: zone is an int, and any other field is
            // parsed as a Long. Text that is not a number throws NumberFormatException, which main
            // prints.
            Object v = t[0].equals("zone") ? (Object) Integer.valueOf(t[2]) : (Object) Long.valueOf(t[2]);
            // For example, ">=" is at index 4, so index 5 gives "GTE".
            String op = OPS.split(" ")[indexOf(t[1]) + 1];
            list.add(t[0], v, KeyComparisonOperator.valueOf(op));
        }
        KeyQuery<Seat> q = new KeyManager<Seat>().createKeyQuery(Seat.class, "ByZone");
        q.defineQuery(list);
        switch (mode[0])
        {
            case "min":
                return " " + Seat.show(q.getMinimumResult(LockMode.NOLOCK));
            case "max":
                return " " + Seat.show(q.getMaximumResult(LockMode.NOLOCK));
            case "count":
                return " " + q.cardinality();
            default:
                String out = "";
                // Any prefix other than min, max, count or desc, including none at all, falls
                // through to ascending order.
                KeyOrderedBy order = mode[0].equals("desc") ? KeyOrderedBy.DESCENDING : KeyOrderedBy.ASCENDING;
                for (Seat s : q.getResults(order, LockMode.READLOCK))
                {
                    out += " " + Seat.show(s);
                }
                return out;
        }
    }

    private static int indexOf(String op)
    {
        String[] ops = OPS.split(" ");
        // The step of 2 visits only the symbols, so an enum name such as "EQ" given as an operator
        // is rejected.
        for (int i = 0; i < ops.length; i += 2)
        {
            if (ops[i].equals(op))
            {
                return i;
            }
        }
        throw new IllegalArgumentException(op);
    }

    /**
     * The Runnable cannot throw checked exceptions or Rollback, so a body can only abort this
     * transaction by throwing an unchecked exception.
     */
    static void tx(Runnable body)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                body.run();
            }
        }.execute();
    }
}
