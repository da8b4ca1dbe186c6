package com.lanbeto.platform.typedescriptor;

import org.objectweb.asm.Type;

/**
 * All parts of a type descriptor share a common core of it's 'aspects'.
 * This ensures that all managed methods and fields get a consistent initialisation.
 * The name of a field, method argument, method, etc. The relative type of
 * any element managed by KTP
 */
public class BaseDescriptor
{
  public BaseDescriptor(String name, String desc)
  {
    /*The name of the method, argument, or field  etc*/
    m_name = name;

    /*The ASM description/signature of the thing*/
    m_signature = desc;

    m_serializable = false;

    /*Work out the java type of the thing. Only interested in it
     * if it is an object type. Simple type primitives will have
     * a null, the full classname will be given for the complex type*/
    Type t = Type.getType(desc);
    // Arrays are unwrapped to their element type. For multi-dimensional arrays getElementType
    // gives the innermost type, so the assert below holds.
    boolean isArray = false;
    if(t.getSort() == Type.ARRAY)
    {
      t = t.getElementType();
      isArray = true;
    }
    assert(t.getSort() != Type.ARRAY);
    // Only object types get a class name. For example "[Ljava/lang/String;" yields
    // "java.lang.String".
    if(t.getSort() == Type.OBJECT)
    {
      m_type = t.getClassName();
      // For arrays of autobox types such as Integer[] the lookup is skipped and m_serializable
      // stays false; non-array autobox types are still looked up.
      if(!isArray || !TypeDescriptor.isAutoboxType(t))
      {
        /*Not an autobox array type*/
        TypeDescriptor td = TypeDescriptor.getType(m_type);
        // getType returns null for unregistered classes, which leaves the flag false.
        if((td != null) && td.isSerializable())
        {
          m_serializable = true;
        }
      }
    }
    else
    {
      /*Primitive type or array of primitives*/
      m_type = null;
    }
  }

 public String m_name;
 public String m_signature;

 /**
  * The class name of the (element) type for object types.
  * For primitive types and arrays of primitives, this is null.
  */
 public String m_type;

 /*Set if m_type names a known type descriptor that is serializable*/
 public boolean m_serializable;
}
