/*
 * Integration tests for managed keys and queries, each running one application from the keys
 * package in a node process and comparing its printed transcript. The query applications take
 * their queries as arguments and print each one with its result.
 */
package com.lanbeto.platform.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.lanbeto.platform.node.NodeRun.node;

import org.junit.jupiter.api.Test;

/**
 * Keys and queries, reflection on managed fields and Metadii on the stand-in node,
 * then the key rules they rest on. Seats of QueryApp: m1/5 k1/2 x2/7 b1/9 q3/4 a2/1 n1/5.
 */
class KeysIT
{
    @Test
    void keysFindCreateOrderCountAndRefuseDuplicates() throws Exception
    {
        NodeRun run = node("keys.KeysApp");
        // The seat count stays 5 across the refused duplicate, so the refusal adds no seat.
        assertEquals("single b1/2\nredefined d1/9\ncreated e2/1 again true seats 5\nzone 1 d1/9 a1/5 b1/2 count 3\n"
                     + "min b1/2 max c2/7\nduplicate refused, seats 5\nupdated min a1/1\n"
                     + "ROLLBACK none then z3/0\n", run.out(), run.err());
        assertEquals(0, run.status());
    }

    @Test
    void reflectionReadsAndWritesManagedFields() throws Exception
    {
        assertEquals("rank 6 6 name r\n", node("keys.ReflectApp").out());
    }

    @Test
    void metadiiBuildsAnObjectFromTypeNameAndValues() throws Exception
    {
        // The arguments give the same fields in different orders, yet each prints as name,
        // zone/rank: rank=9,name=h,zone=4 becomes h4/9, so values are bound by field name.
        NodeRun run = node("keys.MetadiiApp", "name=g,zone=4,rank=8", "rank=9,name=h,zone=4", "zone=1,rank=2,name=k");
        assertEquals("g4/8 true h4/9 true k1/2 true by Metadii, callbacks 1\n", run.out(), run.err());
    }

    @Test
    void rangeBoundsFiltersOrderAndMinimumMaximumCountSelectTheObjects() throws Exception
    {
        NodeRun run = node("keys.QueryApp", "zone>1", "zone>=2,zone<3", "zone>=1,zone<=2,rank<5,rank>1",
                           "desc:zone<2", "rank>1", "zone!=1", "zone>1,zone<=1", "min:zone>=2", "max:zone<=2",
                           "count:zone>1");
        // Traced on the seats in the class comment: zone>1 keeps x2/7, a2/1 and q3/4 and lists
        // them by zone then rank, while desc:zone<2 lists the zone 1 seats in reverse with b1/9
        // first. min and max pick the first and last of that order (a2/1, x2/7). A bound on rank
        // alone and a != bound give KeyMalformedQueryError, and contradictory bounds give nothing
        // after '='.
        assertEquals("zone>1 = a2/1 x2/7 q3/4\n"
                     + "zone>=2,zone<3 = a2/1 x2/7\n"
                     + "zone>=1,zone<=2,rank<5,rank>1 = k1/2\n"
                     + "desc:zone<2 = b1/9 n1/5 m1/5 k1/2\n"
                     + "rank>1 = KeyMalformedQueryError\n"
                     + "zone!=1 = KeyMalformedQueryError\n"
                     + "zone>1,zone<=1 =\n"
                     + "min:zone>=2 = a2/1\nmax:zone<=2 = x2/7\ncount:zone>1 = 3\n", run.out(), run.err());
    }

    @Test
    void uniqueKeyMovesOnUpdateRefusesClashesAndFollowsDeleteAndRollback() throws Exception
    {
        NodeRun run = node("keys.DuplicateApp");
        assertEquals("before update false true\nafter update true false\nclash ObjectNotUniqueError true\n"
                     + "reused true\ndata 3/4 KeyUnknownKeyNameError KeyUnknownKeyNameError\n"
                     + "rolled back false true\n", run.out(), run.err());
    }
}
