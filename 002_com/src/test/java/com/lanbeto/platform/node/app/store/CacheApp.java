/*
 * Each step runs through Run.tx in its own transaction, so a throw is printed and the next step
 * still runs. The cache handle is fetched once, when the class loads, and every step reuses it,
 * including the last step of rules, which runs after deleteCache. The first step always creates
 * two Stock objects and a Crate. Any argument then runs rules instead of the Keeper flush.
 */
package com.lanbeto.platform.node.app.store;

import static com.lanbeto.platform.node.app.store.Run.tx;

import com.lanbeto.platform.CacheManager;
import com.lanbeto.platform.flusher.FlushManager;
import com.lanbeto.platform.flusher.Notifier;

/**
 * A cache of Stock objects flushed down to what its flush notifier keeps. With "rules": a
 * disabled cache keeps its objects, notifiers replace each other, audits refuse classes that are
 * not managed, and a deleted cache's handle throws CacheDestroyed.
 */
public class CacheApp
{
    /**
     * Registered for Stock.class, it answers false only for the object whose name equals keep, and
     * logs every object it is asked about; for example, Keeper("box") answers true for pen and ink
     * and false for the Crate named box.
     */
    static class Keeper extends Notifier<Stock>
    {
        final String keep;

        Keeper(String keep)
        {
            super(Stock.class);
            this.keep = keep;
        }

        @Override
        public boolean isFlushable(Stock stock)
        {
            System.out.println("isFlushable " + stock.name);
            return !stock.name.equals(keep);
        }
    }

    static CacheManager.Cache s_cache = CacheManager.getOrCreateCache("stock");
    static Stock s_pen;

    public static void main(String[] args)
    {
        tx(() ->
        {
            s_cache.addClass(Stock.class);
            s_pen = new Stock("pen", 1);
            new Crate("box");
            new Stock("ink", 2);
            s_cache.setSizeBytes(1000);
            System.out.println("instances " + s_cache.getNumberInstances() + " classes " + s_cache.getClasses()
                               + " used " + s_cache.getCacheUtilization() + "%");
        });
        if (args.length > 0)
        {
            rules();
            return;
        }
        tx(() ->
        {
            // The value printed as previous is whatever setNotifier returns. The flush below then
            // consults this Keeper, which spares only box.
            System.out.println("previous " + FlushManager.setNotifier(new Keeper("box")));
            System.out.println("remaining " + s_cache.flush(10) + " instances " + s_cache.getNumberInstances());
            System.out.println("read " + s_pen.qty + " instances " + s_cache.getNumberInstances());
        });
    }

    private static void rules()
    {
        tx(() ->
        {
            Keeper first = new Keeper("pen");
            FlushManager.setNotifier(first);
            System.out.println("replaced " + FlushManager.setNotifier(new Keeper("ink")).equals(first));
            s_cache.disable();
            System.out.println("disabled " + s_cache.isDisabled() + " remaining " + s_cache.flush(10));
            s_cache.enable();
            System.out.println("enabled remaining " + s_cache.flush(1));
            System.out.println("cleared " + ((Keeper) FlushManager.clearNotifier(Stock.class)).keep + " "
                               + FlushManager.clearNotifier(Stock.class));
            System.out.println("remaining " + s_cache.flush(10));
        });
        // A Notifier for String, which carries no @Managed annotation, unlike Stock; whatever the
        // constructor throws is printed by tx.
        tx(() -> new Notifier<String>(String.class)
        {
            @Override
            public boolean isFlushable(String s)
            {
                return true;
            }
        });
        tx(() -> System.out.println("deleted " + CacheManager.deleteCache("stock") + " "
                                    + CacheManager.deleteCache("stock")));
        tx(() -> s_cache.getNumberInstances());
    }
}
