package com.lanbeto.platform.typedescriptor;

import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.classloader.Constants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.objectweb.asm.Type;

/**
 * The accumulated collection of all the stuff needed to represent
 * a Managed Type: its fields, keys and methods.
 */
public class TypeDescriptor
{
  /**
   * Looks up a registered type descriptor by name.
   * @param javaClassName - the local java fully qualified class name
   * @return null if not found otherwise the descriptor
   */
  public static TypeDescriptor getType(String javaClassName)
  {
    // The registry is shared static state; getType and removeType lock on it.
    synchronized(m_managedTypes)
    {
      return m_managedTypes.get(javaClassName);
    }
  }
  
  /**
   * deletes the given type representation
   * @param type
   */
  public static void removeType(TypeDescriptor type)
  {
    synchronized(m_managedTypes)
    {
      m_managedTypes.remove(type.m_name);
    }
  }
 
  public void putType(String typeName)
  {
    // Names must be registered once; the assert only checks this when assertions are enabled,
    // otherwise the old entry is replaced.
    synchronized(m_managedTypes)
    {
      assert(m_managedTypes.get(typeName) == null);
      m_managedTypes.put(typeName, this);
    }
  }
  
  /**
   * gets the field descriptor of the named field in the named type
   * or its parents.
   */
  public static FieldDescriptor getSlot(String typeName, String slotName)
  {
    TypeDescriptor td = getType(typeName);
    // The type must already be registered; an unknown name would otherwise throw
    // NullPointerException on the next line.
    assert(td != null);
    return td.getSlot(slotName);
  }
  
  /**
   * Creates an empty type descriptor instance with no name.
   */
  public TypeDescriptor()
  {
    // An unnamed descriptor is not added to the registry.
    initTD(null);
  }

  public TypeDescriptor(String name)
  {
    initTD(name);
    // Registering happens at construction, so the descriptor is visible to getType before it is
    // filled in.
    putType(m_name);
  }
  
  public TypeDescriptor(String name, String javaClassName)
  {
    initTD(name);
    m_javaClassName = javaClassName;
    // Registered under name, not javaClassName, so lookups must use name when the two differ.
    putType(m_name);
  }

  private void initTD(String name)
  {
    m_name           = name;
    // m_javaClassName and m_interface default to name until overwritten.
    m_javaClassName  = name; //Usually the same as the name
    m_interface      = m_name;
    m_isAbstract     = false;
    m_parent         = null;

    // LinkedHashMaps keep declaration order for the arrays returned by the get*List methods.
    m_methods        = new LinkedHashMap<String, MethodDescriptor>();
    m_keys           = new LinkedHashMap<String, KeyDescriptor>();
    m_fields         = new LinkedHashMap<String, FieldDescriptor>();
  }

  /**
   * Set the page size of a managed class.
   *
   * @param pageSize - the page size in bytes
   */
  public void setPageSize(long pageSize)
  {
    m_pageSize = pageSize;
  }

  /**
   * Set the dynamic transaction locking mode for this class.
   *
   * @param dynamicTranLock - true for dynamic transaction locking
   */
  public void setDynamicTranLock(boolean dynamicTranLock)
  {
    m_dynamicTranLock = dynamicTranLock;
  }

  public void setVersion(String version)
  {
    m_classVersion = version;
  }

  public String getName()
  {
    return m_name;
  }

  /**
   * determines if the given type is one of the collection of
   * types that we box for
   * @param typ
   * @return whether autoboxing is in effect for primitve types
   */
  public static boolean isAutoboxType(Type typ)
  {
    // Exact match of the full class name against Constants.AutoboxTypes, by linear scan.
    String cn = typ.getClassName();
    for(String t : Constants.AutoboxTypes)
    {
      if(cn.equals(t))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }

    if (getClass() != obj.getClass())
    {
      return false;
    }

    final TypeDescriptor other = (TypeDescriptor)obj;

    // Equality rests on m_name alone, so two unnamed descriptors compare equal.
    if ((m_name == null) ? (other.m_name != null) : ! m_name.equals(other.m_name))
    {
      return false;
    }
    return true;
  }

  /**
   * walk up the tree of the given type until we find a match for this type
   * @param typ
   * @return true if this type is the given type or one of its parents
   */
  public boolean isAssignableFrom(TypeDescriptor typ)
  {
    // Includes typ itself in the walk; a null typ gives false.
    TypeDescriptor td = typ;
    for(;td != null; td = td.m_parent)
    {
      if(this.equals(td))
      {
        return true;
      }
    }
    return false;
  }

  public static native void cacheFieldIDs();
  public static native void initFieldCache(TypeDescriptor type,
                                           Field[] fields);

  public static native void findTypeDescriptor(TypeDescriptor type);

  /**
   * registers the given type, resetting the key query cache if an
   * existing type was replaced
   */
  public static void createTypeDescriptor(TypeDescriptor type, 
                                          boolean dropOld)
  {
    try
    {
      // Returns true only when an existing type was replaced, and only then is the key query cache
      // reset.
      boolean replaced = createKTPTypeDescriptor(type, dropOld);
      if (replaced == true)
      {
        KeyQuery.resetCache();
      }
    }
    catch(IncompatibleClassChangeError err)
    {
      //If this fails we should get rid of the type so it is not
      //left registered
      removeType(type);
      throw(err);
    }
  }
  
  private static native boolean createKTPTypeDescriptor(TypeDescriptor type,
                                          boolean dropOld);
  public static native void setupEnumTypeDescriptor(Class<?> clazz,
                                                    TypeDescriptor type,
                                                    String name);
  
  /**
   * add a field to this type
   * @param field is an initialized field descriptor
   * @throws DuplicateError if the field already exists in the type
   */
  public void addField(FieldDescriptor field) throws DuplicateError
  {
    assert(m_fields != null);
    // Duplicates are checked only in this type, not in parents, so a field may shadow an inherited
    // one.
    if (m_fields.containsKey(field.m_name))
    {
      throw new DuplicateError("duplicate field " + field.m_name +
        " detected for type " + m_name);
    }
    m_fields.put(field.m_name, field);
  }

  /**
   *
   * @param name is the field to check for
   * @return true if the field exists in the type
   */
  public boolean hasField(String name)
  {
    assert(m_fields != null);
    if (m_fields.containsKey(name))
    {
      return true;
    }
    return false;
  }
  
  /**
   * @param name is the field to check for
   * @return true if the field exists in the type and is final
   */
  public boolean isFinalField(String name)
  {
    assert(m_fields != null);
    FieldDescriptor field = m_fields.get(name);
    if (field != null)
    {
      return field.m_isFinal;
    }
    return false;
  }

  /**
   * retrieves the field in this TypeDescriptor class or it's parent,
   * or their parents and so on.
   * @param name is the field to retrieve
   * @return null if the field is not found
   */
  public FieldDescriptor getSlot(String name)
  {
    assert(m_fields != null);
    FieldDescriptor field = m_fields.get(name);
    if ((field == null) && (m_parent != null))
    {
      // Walks up the parent chain, so the nearest declaration of a shadowed field wins.
      field = m_parent.getSlot(name);
    }
    return field;
  }

  /**
   *
   * @return an empty array if there are no fields
   */
  public FieldDescriptor[] getFieldList()
  {
    assert(m_fields != null);
    // Only this type's own fields; parent fields are not included.
    return m_fields.values().toArray(new FieldDescriptor[0]);
  }

  /**
   * add a key to this type.
   * @param key to add to the type
   * @throws DuplicateError if the key already exists in the type
   */
  public void addKey(KeyDescriptor key) throws DuplicateError
  {
    assert(m_keys != null);
    // Checks parents too, so a subtype cannot reuse an inherited key name.
    if (hasKey(key.m_name))
    {
      throw new DuplicateError("duplicate key " + key.m_name +
        " detected for type " + m_name);
    }
    m_keys.put(key.m_name, key);
  }

  /**
   * @param keyName
   * @return true if the key exists in this type or one of its parents
   */
  public boolean hasKey(String keyName)
  {
    assert(m_keys != null);
    if (m_keys.containsKey(keyName))
    {
      return true;
    }
    else if (m_parent != null)
    {
      return m_parent.hasKey(keyName);
    }
    return false;
  }

  public boolean hasKeys()
  {
    assert(m_keys != null);
    if(!m_keys.isEmpty())
    {
      return true;
    }
    if(m_parent != null)
    {
      return m_parent.hasKeys();
    }
    return false;
  }
  
  /**
   *
   * @return an empty array if there are no keys
   */
  public KeyDescriptor[] getKeyList()
  {
    assert(m_keys != null);
    // Only this type's own keys, although hasKeys also looks at parents.
    return m_keys.values().toArray(new KeyDescriptor[0]);
  }

  /**
   * add a method to this type.
   * @param method descriptor to add to the type
   * @throws DuplicateError if the method already exists in the type
   */
  public void addMethod(MethodDescriptor method) throws DuplicateError
  {
    assert(m_methods != null);
    String methodKey = buildMethodKey(method.m_name,
                                      method.m_signature);
    if (m_methods.containsKey(methodKey))
    {
      throw new DuplicateError("duplicate method " +
        methodKey + " detected for type " + m_name);
    }
    m_methods.put(methodKey, method);
  }

  /**
   * retrieve a method from this type
   * @param methodName is the name of the method to find.
   * @param methodSignature is the ASM signature of the method to locate
   * @return null if not found within this type
   */
  public MethodDescriptor findMethodDescriptor(String methodName,
                                               String methodSignature)
  {
    assert(m_methods != null);
    String methodKey = buildMethodKey(methodName, methodSignature);
    return m_methods.get(methodKey);
  }
  
  private String buildMethodKey(String methodName, String methodSignature)
  {
    // Builds e.g. "run((I)V)" from name "run" and signature "(I)V", so overloads get distinct
    // keys.
    StringBuilder sb = new StringBuilder();
    sb.append(methodName);
    sb.append('(');
    sb.append(methodSignature);
    sb.append(')');
    return sb.toString();
  }

  /**
   *
   * @return an empty array if there are no methods.
   */
  public MethodDescriptor[] getMethodList()
  {
    assert(m_methods != null);
    return m_methods.values().toArray(new MethodDescriptor[0]);
  }
  
  protected void addOnewayOp(MethodDescriptor m)
  {
    /*Overridden by subclasses*/
  }
  
  /**
   * OVERLOAD
   * @return if the type supports Json Serialisation
   */
  protected boolean isSerializable()
  {
    // Returns false in the base class; subclasses override it. BaseDescriptor uses it to set
    // m_serializable.
    return false;
  }
  
  public int m_postCreateTriggers = 0;
  protected boolean m_updateTrigger = false;
  protected boolean m_deleteTrigger = false;
  protected boolean m_transactionTriggers = false;
  protected boolean m_compensationTrigger = false;
  protected boolean m_mismatchTrigger = false;

  public TypeDescriptor m_parent;

  private long m_pageSize = 0;
  private boolean m_dynamicTranLock = false;

  private String m_classVersion;
  

  public String m_name;
  public String m_javaClassName;
  public boolean m_isAbstract;
  public String m_interface;

  protected int m_domainId;
  protected int m_typeId;

  private LinkedHashMap<String, MethodDescriptor> m_methods;
  private LinkedHashMap<String, KeyDescriptor> m_keys;
  private LinkedHashMap<String, FieldDescriptor> m_fields;
  private LinkedHashMap<String, FieldDescriptor> m_staticFields;  
  
  /**
   * Keyed by descriptor name; access in getType and removeType is synchronized on this map.
   */
  protected static HashMap<String, TypeDescriptor> m_managedTypes = new HashMap<String, TypeDescriptor>();
}
