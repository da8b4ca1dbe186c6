/*
 * Checks QueryScope.audit: a user scope needs at least one non-empty node name, the shared
 * QUERY_CLUSTER scope cannot be changed, and distribution modes need a distributed query service.
 * The service is set statically through ManagedObject, so noService clears it after each test to
 * keep one test's proxy from reaching another.
 */
package com.lanbeto.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * QueryScope audits run by KeyQuery.setQueryScope and the extent queries.
 */
class QueryScopeTest
{
    @AfterEach
    void noService()
    {
        ManagedObject.setDistributedQuery(null);
    }

    @Test
    void userScopeNeedsNonEmptyNodeNames()
    {
        // A scope with no nodes fails the audit.
        assertThrows(IllegalArgumentException.class, () -> new QueryScope().audit());
        QueryScope scope = new QueryScope(new String[] { "a", "" });
        assertThrows(IllegalArgumentException.class, scope::audit);
        // After removing "" and adding "a" again the scope holds one node, so a duplicate name is
        // not added twice.
        scope.removeNode("");
        scope.addNode("a");
        assertEquals(1, scope.getNodes().length);
        scope.audit();
    }

    @Test
    void sharedScopesCannotBeChanged()
    {
        assertThrows(UnsupportedOperationException.class, () -> QueryScope.QUERY_CLUSTER.addNode("a"));
        QueryScope.QUERY_CLUSTER.audit();
        assertEquals(0, QueryScope.QUERY_CLUSTER.getNodes().length);
    }

    @Test
    void distributionModesNeedTheServiceAndOnlyNodesActiveAsksIt()
    {
        QueryScope scope = new QueryScope(new String[] { "n1" });
        scope.setAuditMode(QueryScope.AuditMode.AUDIT_DISTRIBUTION);
        // No service is set yet, so a distribution audit cannot run.
        assertThrows(ResourceUnavailableException.class, scope::audit);

        List<Object> asked = new ArrayList<Object>();
        // The proxy records the called method's name and its first argument and returns null.
        ManagedObject.setDistributedQuery((DistributedQuery) Proxy.newProxyInstance(
            DistributedQuery.class.getClassLoader(), new Class<?>[] { DistributedQuery.class },
            (proxy, method, args) ->
            {
                asked.add(method.getName());
                asked.add(args[0]);
                return null;
            }));
        scope.audit();
        // AUDIT_DISTRIBUTION needs the service present but does not call it.
        assertEquals(0, asked.size());
        scope.setAuditMode(QueryScope.AuditMode.AUDIT_NODES_ACTIVE);
        scope.audit();
        assertEquals("validateNodesActive", asked.get(0));
        assertSame(scope, asked.get(1));
    }
}
