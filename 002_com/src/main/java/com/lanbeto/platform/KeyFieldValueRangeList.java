package com.lanbeto.platform;

import java.util.ArrayList;

/**
 * KeyFieldValueRangeList is used to specify a range of values
 * for fields of a key.
 * <p>
 * Not to be confused with KeyFieldValueList, this class allows
 * a comparison operator to be given for each field/property name
 * in the key.
 */

public class KeyFieldValueRangeList
{
    /**
     * Constructor
     */
    public KeyFieldValueRangeList()
    {
    }

    /**
     * Add a key field to the key field value list.
     * <p>
     * The key field name is the name of the field defined
     * as part of the key. The value is the value of
     * the key field.
     * <p>
     * If the value is specified as null, then you get the error
     * <code>KeyNullValueError</code>
     *
     * @param fieldName the key field name
     * @param value the value assigned to the key field name.
     * @param comparisonOperator the comparison operation for this field
     * @throws KeyNullValueError thrown if the value is specified as null
     */
    public void add(String fieldName, Object value, KeyComparisonOperator comparisonOperator)
        throws KeyNullValueError
    {
        // Null values are rejected before an entry is created, so a failed call leaves the list
        // untouched. Neither the field name nor the operator is checked here.
        if (value == null)
            throw new KeyNullValueError("Null value for field " +
                                        fieldName +
                                        ", keys cannot have null values");
        KeyFieldEntry f = new KeyFieldEntry();
        f.m_name = fieldName;
        f.m_value = value;
        f.m_op = comparisonOperator;
        // Entries keep insertion order, and adding the same field twice keeps both entries.
        m_entries.add(f);
    }

    /**
     * Removes all previously added key fields and any corresponding
     * values.
     */
    public void clear()
    {
        m_entries.clear();
    }

    ArrayList<KeyFieldEntry> getEntries()
    {
        // Shallow copy: later add or clear calls don't affect a returned list, but the entry
        // objects are shared with it.
        return new ArrayList<KeyFieldEntry>(m_entries);
    }
    ArrayList<KeyFieldEntry> m_entries = new ArrayList<KeyFieldEntry>();
}
