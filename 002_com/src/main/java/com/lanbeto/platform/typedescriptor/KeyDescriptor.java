/*
 * Describes a named key as an insertion-ordered set of fields, each scoped to the type that
 * declares it.
 */
package com.lanbeto.platform.typedescriptor;

import java.util.LinkedHashMap;

public class KeyDescriptor
{
  public KeyDescriptor(String name)
  {
    m_name      = name;
    m_isUnique  = true;
    m_isOrdered = false;
    m_isMutable = false;

    m_fields = new LinkedHashMap<String, String>();
  }

  public void addField(TypeDescriptor context, String name)
    throws DuplicateError, NotFoundError
  {
    assert(m_fields != null);
    String fieldName = buildScopedField(context, name);
    // Duplicates are compared after scoping, so one inherited field added through two context
    // types still collides.
    if (m_fields.containsKey(fieldName))
    {
      throw new DuplicateError("duplicate key field " +
        name + " detected for key " + m_name);
    }
    m_fields.put(fieldName, context.getName());
  }

  public String[] getFields()
  {
    // Returns the scoped names in the order they were added.
    return m_fields.keySet().toArray(new String[0]);
  }

  private String buildScopedField(TypeDescriptor type, String name)
    throws NotFoundError
  {
    String typeName = type.getName();
    // Searches this type, then each parent in turn; the nearest declaring type wins, so a subclass
    // field shadows a parent's.
    while (type != null)
    {
      if (type.hasField(name))
      {
        return type.m_interface + "::" + name;
      }
      type = type.m_parent;
    }
    throw new NotFoundError("Cannot find field " + name + " in type " +
      typeName);
  }

  public String m_name;
  public boolean m_isUnique;
  public boolean m_isOrdered;
  public boolean m_isMutable;
  public LinkedHashMap<String, String> m_fields;
}
