package com.lanbeto.platform;

import java.util.ArrayList;

/**
 * KeyFieldValueList is used for constructing objects
 * of class KeyQuery.
 * <p>
 * The field-value list is used to specify the specific field/property
 * name within the key and its value. Each entry uses the
 * EQ comparison operation.
 */

public class KeyFieldValueList
{
    /**
     * Constructor
     */
    public KeyFieldValueList()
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
     * @throws KeyNullValueError thrown if the value is specified as null
     */
    public void add(String fieldName, Object value)throws KeyNullValueError
    {
        // The null check runs before any entry is built, so a rejected call leaves the list
        // unchanged. The field name is not checked and is stored as given.
        if (value == null)
            throw new KeyNullValueError("Null value for field " +
                                        fieldName +
                                        ", keys cannot have null values");
        KeyFieldEntry f = new KeyFieldEntry();
        f.m_name = fieldName;
        f.m_value = value;
        // Every entry in this list uses EQ; KeyFieldValueRangeList is the variant that takes an
        // operator per field.
        f.m_op = KeyComparisonOperator.EQ;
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
        // Returns a shallow copy, so later add or clear calls don't change a list already handed
        // out. The entries themselves are shared.
        return new ArrayList<KeyFieldEntry>(m_entries);
    }
    ArrayList<KeyFieldEntry> m_entries = new ArrayList<KeyFieldEntry>();
}
