/*
 * Each step is its own Run.tx transaction, and the static fields carry objects from one step to
 * the next. Without arguments, all three notifiers are installed on Stock before pen is created.
 * Later steps change pen's qty twice in one transaction, walk the Stock extent under a read lock,
 * look pen up by ByName under a write lock, and delete it. Any argument runs only rules, which
 * creates no Supplier or Finder.
 */
package com.lanbeto.platform.node.app.store;

import static com.lanbeto.platform.node.app.store.Run.tx;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.store.Extent;
import com.lanbeto.store.KeyField;
import com.lanbeto.store.Query;
import com.lanbeto.store.Record;

import java.util.ArrayList;

/**
 * Extent, record and query notifiers installed on Stock, found again and called back (the
 * query notifier by a ByName lookup).
 * With "rules": a subclass reaches its parent's notifiers, a deleted notifier is gone, and the
 * audits reject classes that are not managed and unknown keys.
 */
public class StoreApp
{
    /**
     * On every call it logs the type and lock mode it is asked for, then creates a Stock named
     * supplied with qty 9; the type may be Stock or a subclass.
     */
    static class Supplier extends Extent<Stock>
    {
        Supplier()
        {
            super(Stock.class);
        }

        @Override
        public void extent(Class<? extends Stock> type, LockMode lockMode)
        {
            System.out.println("extent " + type.getSimpleName() + " " + lockMode);
            new Stock("supplied", 9);
        }
    }

    /**
     * Each callback prints the object through Stock.toString, as name and qty.
     */
    static class Journal extends Record<Stock>
    {
        Journal()
        {
            super(Stock.class);
        }

        @Override
        public void created(Stock stock)
        {
            System.out.println("created " + stock);
        }

        @Override
        public void modified(Stock stock)
        {
            System.out.println("modified " + stock);
        }

        @Override
        public void deleted(Stock stock)
        {
            System.out.println("deleted " + stock);
        }
    }

    static class Finder extends Query<Stock>
    {
        Finder()
        {
            // "ByName" matches the key declared on Stock, whereas rules asks for ByQty, which
            // Stock does not declare.
            super(Stock.class, "ByName");
        }

        /**
         * Only this callback prints; the minimum and maximum callbacks below have empty bodies.
         */
        @Override
        public void query(Class<? extends Stock> type, LockMode lockMode, ArrayList<KeyField> keyData)
        {
            System.out.println("query " + keyData);
        }

        @Override
        public void queryMinimum(Class<? extends Stock> type, LockMode lockMode, ArrayList<KeyField> keyData)
        {
        }

        @Override
        public void queryMaximum(Class<? extends Stock> type, LockMode lockMode, ArrayList<KeyField> keyData)
        {
        }
    }

    /**
     * These are static so that later transactions reach the same pen and journal. rules uses
     * s_journal to delete the notifier in a later step than the one that created it.
     */
    static Stock s_pen;
    static Journal s_journal;

    public static void main(String[] args)
    {
        if (args.length > 0)
        {
            rules();
            return;
        }
        tx(() ->
        {
            Supplier supplier = new Supplier();
            s_journal = new Journal();
            Finder finder = new Finder();
            s_pen = new Stock("pen", 1);
            System.out.println("found " + Extent.getNotifier(Stock.class).equals(supplier) + " "
                               + Record.getNotifier(Stock.class).equals(s_journal) + " "
                               + Query.getNotifier(Stock.class, "ByName").equals(finder) + " "
                               + Query.getNotifier(Stock.class, "ByName").getKeyName());
        });
        tx(() ->
        {
            s_pen.qty = 2;
            s_pen.qty = 3;
        });
        tx(() ->
        {
            for (Stock s : ManagedObject.extent(Stock.class, LockMode.READLOCK))
            {
                System.out.println("in extent " + s);
            }
        });
        tx(() ->
        {
            // The query names ByName and gives one field value, name = pen. The single result is
            // read with a write lock and printed through toString.
            KeyQuery<Stock> q = new KeyManager<Stock>().createKeyQuery(Stock.class, "ByName");
            KeyFieldValueList name = new KeyFieldValueList();
            name.add("name", "pen");
            q.defineQuery(name);
            System.out.println("by name " + q.getSingleResult(LockMode.WRITELOCK));
        });
        tx(() -> ManagedObject.delete(s_pen));
    }

    private static void rules()
    {
        tx(() ->
        {
            s_journal = new Journal();
            // A Crate is created, not a Stock, so the qty changes below go to a Journal registered
            // for the parent class.
            s_pen = new Crate("crate");
            s_pen.qty = 5;
        });
        tx(() -> s_pen.qty = 6);
        tx(() ->
        {
            // The notifier is deleted like a managed object, and the change to 7 follows in the
            // same transaction.
            ManagedObject.delete(s_journal);
            s_pen.qty = 7;
            System.out.println("after delete " + Record.getNotifier(Stock.class) + " " + Extent.getNotifier(Stock.class));
        });
        tx(() -> Extent.getNotifier(String.class));
        tx(() -> Query.getNotifier(Stock.class, "ByQty"));
    }
}
