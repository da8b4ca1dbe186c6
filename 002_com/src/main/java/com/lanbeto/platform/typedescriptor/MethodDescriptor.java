package com.lanbeto.platform.typedescriptor;

/**
 * All methods on a class are represented as one of these
 * to pass this data through to K/TP.
 */
public class MethodDescriptor
  extends BaseDescriptor
{
  public int m_opDomainId;

  public int m_opTypeId;

  /*Set only for async methods*/
  public String m_asyncIsolation;

  public boolean m_pinned;

  public boolean m_jbaImpl;

  /**
   *
   * @param name is the name of the method
   * @param desc is the ASM type description of the method
   */
  public MethodDescriptor(String name, String desc)
  {
    // A method descriptor has sort METHOD in ASM, so m_type is always null here.
    super(name, desc);
  }

  /**
   * the parameters of the method
   */
  public ParamDescriptor[] m_paramList;

  public boolean isAsync()
  {
    // A method counts as async only when an isolation value has been set.
    return m_asyncIsolation != null;
  }
}
