package com.lanbeto.platform.typedescriptor;

/**
 * A method parameter plus return type.
 */
public class ParamDescriptor
  extends BaseDescriptor
{
  /*Bitfield of the Status* values below*/
   public int m_slotStatus;

   /**
    * Distinct bits, so a status can combine them; StatusInParam | StatusException is 0x44.
    */
   public static final int StatusReturnValue = 0x2;

   public static final int StatusInParam = 0x4;

   public static final int StatusException = 0x40;

   /**
    * @param name is the name of the parameter/return etc
    * @param desc is the ASM type descriptor of the parameter
    * @param status is a bitfield of the ParamDescriptor.Status* values
    * describing it's direction etc.
    */
  public ParamDescriptor(String name, String desc, int status)
  {
    super(name, desc);
    m_slotStatus = status;
  }
}
