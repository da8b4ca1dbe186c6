package com.lanbeto.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Rules of the key field lists that KeyQuery.defineQuery reads.
 */
class KeyFieldListsTest
{
    @Test
    void valueListEntriesAreEqualityAndNullIsRejectedUnchanged()
    {
        KeyFieldValueList list = new KeyFieldValueList();
        list.add("a", 1);
        KeyNullValueError e = assertThrows(KeyNullValueError.class, () -> list.add("b", null));
        assertTrue(e.getMessage().contains("b"));
        ArrayList<KeyFieldEntry> entries = list.getEntries();
        assertEquals(1, entries.size());
        assertEquals("a", entries.get(0).getName());
        assertEquals(KeyComparisonOperator.EQ, entries.get(0).getComparisonOperator());
    }

    @Test
    void rangeListKeepsOrderOperatorsAndDuplicates()
    {
        KeyFieldValueRangeList list = new KeyFieldValueRangeList();
        list.add("a", 1, KeyComparisonOperator.GTE);
        list.add("a", 9, KeyComparisonOperator.LT);
        assertThrows(KeyNullValueError.class, () -> list.add("c", null, KeyComparisonOperator.EQ));
        ArrayList<KeyFieldEntry> entries = list.getEntries();
        assertEquals(2, entries.size());
        assertEquals(KeyComparisonOperator.GTE, entries.get(0).getComparisonOperator());
        assertEquals(9, entries.get(1).getValue());
        assertEquals(KeyComparisonOperator.LT, entries.get(1).getComparisonOperator());
    }

    @Test
    void handedOutEntriesDoNotFollowLaterChanges()
    {
        KeyFieldValueList list = new KeyFieldValueList();
        list.add("a", "x");
        ArrayList<KeyFieldEntry> before = list.getEntries();
        list.add("b", "y");
        list.clear();
        assertEquals(1, before.size());
        assertTrue(list.getEntries().isEmpty());
    }
}
