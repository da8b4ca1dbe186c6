package com.lanbeto.store;

import com.lanbeto.platform.KeyComparisonOperator;

/**
 * Represents a single key field.
 */
public class KeyField
{
    /**
     * Name of the key field.
     */
    public final String name;

    /**
     * Value of the key field.
     */
    public final Object value;

    /**
     * Comparison operator associated with the name and value.
     */
    public final KeyComparisonOperator comparisonOperator;

    /**
     * This class cannot be instantiated without specifying name, value and type.
     */
    private KeyField()
    {
        // Every final field must be assigned in every constructor, so these are fixed
        // placeholders.
        name = null;
        value = null;
        comparisonOperator = KeyComparisonOperator.EQ;
    }

    /**
     * Package-private, so only this package builds key fields. The arguments are stored as given,
     * and null is not rejected.
     */
    KeyField(String fieldName, Object fieldValue, KeyComparisonOperator fieldOperator)
    {
        name = fieldName;
        value = fieldValue;
        comparisonOperator = fieldOperator;
    }

    /**
     * Return string representation of a key field.
     *
     * @return String representation.
     */
    public final String toString()
    {
        // With name "id" and value 42 this gives "id " + operator text + " [42]". A null value
        // prints as "null".
        String description = this.name;
        description += " ";
        description += this.comparisonOperator;
        description += " [";
        description += this.value;
        description += "]";
        return description;
    }
}
