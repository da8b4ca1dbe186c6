package com.lanbeto.platform.typedescriptor;

/**
 * All fields on a class are represented as one of these
 * to pass this data through to K/TP.
 */
public class FieldDescriptor
  extends BaseDescriptor
{
  public String m_javaName = null;

  public boolean m_isFinal;

  public long m_slotNumber;

  public boolean m_byReference = false;

  public boolean m_byValue = false;

  public boolean m_isStatic;
  public boolean m_isSynthetic;

  /**
   *
   * @param name is the name of the field
   * @param desc is the ASM type description of the field
   */
  public FieldDescriptor(String name, String desc)
  {
    // The base constructor derives m_type and m_serializable from desc.
    super(name, desc);
    // All flags start false; callers set them after construction.
    m_isFinal = false;
    m_isStatic = false;
    m_isSynthetic = false;
  }
}
