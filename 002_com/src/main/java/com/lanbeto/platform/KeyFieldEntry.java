/*
 * Package-private holder pairing a key field name with a value and a comparison operator.
 */
package com.lanbeto.platform;

class KeyFieldEntry {
  String m_name;
  Object m_value;
  KeyComparisonOperator m_op;

  String getName () {
    return m_name;
  }

  Object getValue () {
    return m_value;
  }

  KeyComparisonOperator getComparisonOperator () {
    return m_op;
  }
}
