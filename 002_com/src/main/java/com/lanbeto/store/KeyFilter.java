/*
 * Carries one key filter to Query.buildQueryData: a key data stream, the index of the filtered key
 * field, and a comparison operator.
 */
package com.lanbeto.store;

/**
 * Represents a key filter.
 */
class KeyFilter
{
    KeyFilter(com.lanbeto.platform.ManagedObjectInputStream keyData, int keyDepth, int rop)
    {
        this.m_keyData = keyData;
        this.m_keyDepth = keyDepth;
        // Stored inverted by mapFilterOp, so ObjSrv_EQ becomes NEQ and ObjSrv_GT becomes LTE.
        this.m_rop = Query.mapFilterOp(rop);
    }

    final com.lanbeto.platform.ManagedObjectInputStream m_keyData;

    final int m_keyDepth;

    final com.lanbeto.platform.KeyComparisonOperator m_rop;
}
