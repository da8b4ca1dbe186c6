package com.lanbeto.platform;

import java.util.Collections;
import java.util.HashSet;

/**
 * Class to constrain the scope of a distributed query.  There are
 * three basic scopes: LOCAL, CLUSTER, and USER.
 * <p/>
 * LOCAL returns only those objects local to the node that was queried (i.e. it behaves the same way as a local query).
 * <p/>
 * CLUSTER returns objects locally and from the nodes of the cluster.
 * <p/>
 * USER returns objects from the nodes listed in the scope.
 * <p/>
 * In the USER scope, the user specifies an audit mode.  The following modes are provided:
 * <p/>
 * AUDIT_NODE_LIST: will execute the distributed query against the node list without any auditing.  If the distributed query takes out a
 * write lock, care should be used when querying multiple nodes to ensure a distributed deadlock is not created.
 * <p/>
 * AUDIT_DISTRIBUTION: requires distributed query processing to be available on this node.
 * <p/>
 * AUDIT_NODES_ACTIVE: requires distributed query processing to be available on this node, and validates that the nodes
 * in the list are active.
 *
 */
public final class QueryScope
{
    /**
     * Audit mode for a User scope distributed query.
     * <p/>
     * There are 3 modes:
     * <p/>
     * AUDIT_NODE_LIST: will execute the distributed query against the node list without any auditing.
     * <p/>
     * AUDIT_DISTRIBUTION: requires distributed query processing to be available on this node.
     * <p/>
     * AUDIT_NODES_ACTIVE: requires distributed query processing to be available on this node, and validates that the
     * nodes in the list are active.
     */
    public enum AuditMode
    {
        /**
         * This is the default mode. audit() still rejects an empty node list or an empty node name
         * in every USER mode.
         */
        AUDIT_NODE_LIST,
        AUDIT_DISTRIBUTION,
        AUDIT_NODES_ACTIVE
    }

    /**
     * Default local query scope.  When passed, will cause the query to execute as a purely local query.
     */
    public static final QueryScope QUERY_LOCAL = new QueryScope(Scope.LOCAL);

    /**
     * Default clustered query scope.  When passed, will cause the query to execute on all local and remote nodes in the cluster.
     */
    public static final QueryScope QUERY_CLUSTER = new QueryScope(Scope.CLUSTER);

    /**
     * Being a set, it collapses duplicate names; {"a", "a", "b"} gives two nodes. getNodes returns
     * them in no defined order.
     */
    private HashSet<String> m_remoteNodes = new HashSet<String>();

    private AuditMode m_auditMode;

    private Scope     m_scope;

    /**
     * Construct a QueryScope with the scope set to USER.  The user must add to the scope before passing it to the
     * distributed query.
     */
    public QueryScope()
    {
        m_scope = Scope.USER;
        m_auditMode = QueryScope.AuditMode.AUDIT_NODE_LIST;
    }

    /**
     * Construct a query scope object with the array of nodes to execute against.
     * @param remoteNodes list of remote nodes to execute the query against.
     */
    public QueryScope(String[] remoteNodes)
    {
        java.util.Collections.addAll(m_remoteNodes,remoteNodes);
        m_scope = Scope.USER;
        m_auditMode = QueryScope.AuditMode.AUDIT_NODE_LIST;
    }

    /**
     * Add a remote node to the scope.
     *
     * @throws UnsupportedOperationException scope is set to CLUSTER or LOCAL
     * @param nodeName name of the node to be added
     */
    public void addNode(String nodeName)
        throws UnsupportedOperationException
    {
        checkUser();
        m_remoteNodes.add(nodeName);
    }

    /**
     * Remove a remote node from the scope.
     * @throws UnsupportedOperationException scope is set to CLUSTER or LOCAL
     * @param nodeName name of the node to be removed
     */
    public void removeNode(String nodeName)
        throws UnsupportedOperationException
    {
        checkUser();
        m_remoteNodes.remove(nodeName);
    }

    /**
     * Obtain the list of nodes for the query.
     * @return list of nodes for the scope of the query.  Empty if scope is CLUSTER or LOCAL
     */
    public String[] getNodes()
    {
        // Each call builds a new array, so changing the array does not change the scope.
        return m_remoteNodes.toArray( new String[]{} );
    }

    /**
     * Set the audit mode for the query.  By default it is set to AUDIT_NODE_LIST, which means that no auditing is done on the list
     * of nodes before the query is made.
     *
     * @throws UnsupportedOperationException scope is set to CLUSTER or LOCAL
     * @param auditMode either AUDIT_NODE_LIST, AUDIT_DISTRIBUTION, or AUDIT_NODES_ACTIVE
     */
    public void setAuditMode(AuditMode auditMode)
        throws UnsupportedOperationException
    {
        checkUser();
        m_auditMode = auditMode;
    }

    /**
     * Obtain the current audit mode for the query.
     *
     * @throws UnsupportedOperationException scope is set to CLUSTER or LOCAL
     * @return see @setAuditMode
     */
    public AuditMode getAuditMode()
        throws UnsupportedOperationException
    {
        checkUser();
        return m_auditMode;
    }

    //
    // Package Public Methods

    enum Scope
    {
        LOCAL,
        CLUSTER,
        USER
    }

    Scope getScope()
    {
        return m_scope;
    }

    /**
     * LOCAL and CLUSTER scopes exist only as the shared QUERY_LOCAL and QUERY_CLUSTER constants.
     * Rejecting changes to them stops one caller from altering them for everyone.
     */
    void checkUser()
        throws UnsupportedOperationException
    {
        if (m_scope != Scope.USER)
        {
            throw new UnsupportedOperationException();
        }
    }

    void audit()
    {
        if (m_scope != Scope.USER)
        {
            // Nothing to check. Remote nodes should be empty.
            assert m_remoteNodes.isEmpty();
            return;
        }

        // A USER scope with no nodes, such as new QueryScope() with no addNode call, is rejected.
        if (m_remoteNodes.isEmpty())
        {
            throw new IllegalArgumentException("The node array must have at least one entry");
        }

        for (String node : m_remoteNodes)
        {
            if (node.isEmpty())
            {
                throw new IllegalArgumentException("Empty node in list");
            }
        }

        if (m_auditMode == AuditMode.AUDIT_DISTRIBUTION
            || m_auditMode == AuditMode.AUDIT_NODES_ACTIVE)
        {
            // Both distribution audit modes need the distributed query service on this node;
            // otherwise ResourceUnavailableException is thrown.
            if (ManagedObject.m_distributedQuery == null)
            {
                throw new ResourceUnavailableException("Distributed query processing not available on this node");
            }

            if (m_auditMode == AuditMode.AUDIT_NODES_ACTIVE)
            {
                // Only AUDIT_NODES_ACTIVE asks the service to check that the listed nodes are
                // active.
                ManagedObject.m_distributedQuery.validateNodesActive(this);
            }
        }
    }

    //
    // Private constructor
    private QueryScope(Scope scope)
    {
        m_scope = scope;
        m_auditMode = AuditMode.AUDIT_NODE_LIST;
    }
}
