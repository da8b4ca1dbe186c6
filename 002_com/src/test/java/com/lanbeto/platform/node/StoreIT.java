/*
 * Integration tests for store notifiers, caches and channel administration, each running one
 * application from the store package in a node process and comparing the whole transcript. An
 * extra rules argument switches an application to its refusal cases.
 */
package com.lanbeto.platform.node;

import static com.lanbeto.platform.node.NodeRun.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Store notifiers, caches and flushing, channel administration: small applications
 * (package app.store) run on the stand-in node.
 */
class StoreIT
{
    @Test
    void notifiersAreFoundAndCalledBack() throws Exception
    {
        NodeRun run = node("store.StoreApp");
        // The transcript fixes the order of notifier calls: create, find, modify, the extent over
        // Stock under READLOCK, a supplied object, the query, the lookup by name and last the
        // delete.
        assertEquals("created pen 1\nfound true true true ByName\nmodified pen 2\n"
                     + "extent Stock READLOCK\ncreated supplied 9\nin extent pen 3\nin extent supplied 9\n"
                     + "query [name EQ [pen]]\nby name pen 3\ndeleted pen 3\n", run.out(), run.err());
    }

    @Test
    void subclassesReachNotifiersDeletedNotifiersAreGoneAuditsRefuse() throws Exception
    {
        NodeRun run = node("store.StoreApp", "rules");
        // A Crate reaches the notifiers as well, and a deleted notifier leaves both lookups null.
        // The last two lines are the refusals for a class that is not managed and for an undefined
        // key.
        assertEquals("created crate 1\nmodified crate 6\nafter delete null null\n"
                     + "ManagedClassError: java.lang.String is not @Managed\n"
                     + "KeyUnknownKeyNameError: Key ByQty is not defined on Managed class "
                     + "com.lanbeto.platform.node.app.store.Stock\n", run.out(), run.err());
    }

    @Test
    void flushEmptiesTheCacheOfWhatTheNotifierLetsAReadBringsBack() throws Exception
    {
        NodeRun run = node("store.CacheApp");
        // isFlushable is asked once for each of the three cached instances. One instance remains,
        // and reading a flushed object brings the count back to 2.
        assertEquals("instances 3 classes [class com.lanbeto.platform.node.app.store.Stock] used 11%\n"
                     + "previous null\nisFlushable pen\nisFlushable box\nisFlushable ink\n"
                     + "remaining 1 instances 1\nread 1 instances 2\n", run.out(), run.err());
    }

    @Test
    void disabledCachesKeepNotifiersReplaceAuditsRefuseDeletedCachesThrow() throws Exception
    {
        NodeRun run = node("store.CacheApp", "rules");
        // While disabled the cache keeps all 3 instances. Once enabled, a flush leaves 2 and
        // clearing leaves 0, and using the deleted cache throws CacheDestroyed.
        assertEquals("instances 3 classes [class com.lanbeto.platform.node.app.store.Stock] used 11%\n"
                     + "replaced true\ndisabled true remaining 3\nisFlushable pen\nenabled remaining 2\n"
                     + "cleared ink null\nremaining 0\n"
                     + "ManagedClassError: class java.lang.String is not managed\n"
                     + "deleted true false\nCacheDestroyed: no cache named stock\n", run.out(), run.err());
    }

    @Test
    void channelTargetsReachTheDelegatesAndSendTheirEvents() throws Exception
    {
        NodeRun run = node("store.ChannelApp");
        // Each endpoint gets its pending event, then its delegate call, then the result event. The
        // lock on busy is vetoed, and stopping an unknown endpoint fails with its name.
        assertEquals("event EndpointStartPending busy\nstart busy\nevent EndpointStarted busy\n"
                     + "event EndpointStartPending idle\nstart idle\nevent EndpointStarted idle\n"
                     + "[Name\tResult, busy\tPluginOk, idle\tPluginOk]\n"
                     + "event EndpointLockPending busy\nlock busy\nevent EndpointLockVetoed busy\nlock failed: busy: in use\n"
                     + "[Name\tResult, quotes\tquotes up]\n[Name\tResult, s1\ts1 open]\nstop failed: no endpoint named gone\n", run.out(), run.err());
    }
}
