/*
 * Checks that a key field value list stores each entry with the EQ operator, rejects a null value
 * with a KeyNullValueError naming the field while keeping earlier entries, and that a range list
 * also rejects null.
 */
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
        // The failed add must leave the list holding only "a".
        KeyNullValueError e = assertThrows(KeyNullValueError.class, () -> list.add("b", null));
        assertTrue(e.getMessage().contains("b"));
        ArrayList<KeyFieldEntry> entries = list.getEntries();
        assertEquals(1, entries.size());
        assertEquals("a", entries.get(0).getName());
        assertEquals(KeyComparisonOperator.EQ, entries.get(0).getComparisonOperator());
        assertThrows(KeyNullValueError.class, () -> new KeyFieldValueRangeList().add("c", null, KeyComparisonOperator.GTE));
    }
}
