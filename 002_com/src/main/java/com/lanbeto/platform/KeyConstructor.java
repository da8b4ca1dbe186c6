package com.lanbeto.platform;

import com.lanbeto.platform.annotation.KeyField;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;

/**
 * The KeyConstructor we access the annotations on the private constructor for
 * a class.  Objects cannot be created using reflection on a class unless it has
 * public default constructor, and managed classes that have key field do not.  The
 * constructor in the class is annotated with a KeyField attribute for each argument,
 * the constructor is found and used to initialize the class.
 */
public final class KeyConstructor {
  /**
   * The first addKeyValue call fixes the mapping: either all values are Strings to convert, or all
   * are Objects passed through. Mixing the two is caught only by assertions.
   */
  private Mapping m_mapping;
  /**
   * The map is keyed by the KeyField fieldName. Adding the same name again replaces the value and
   * leaves the count unchanged.
   */
  private HashMap<String, Object> m_keyValues = new HashMap<String, Object> ();

  /**
   * Thrown if the persistent object cannot be constructed
   */
  public static class CannotConstruct extends java.lang.Error {
    public static final long serialVersionUID = 1;

    /** Construct a CannotConstruct error with the supplied information */
    public CannotConstruct (String message, Throwable cause) {
      super (message, cause);
    }
  }

  
  /**
   * Thrown when a constructor has KeyField on some, but not all, of its parameters.
   */
  public static class IncompleteAnnotations extends java.lang.Error {
    public static final long serialVersionUID = 1;

    /** Construct a IncompleteAnnotations error with the supplied information */
    public IncompleteAnnotations (String message) {
      super (message);
    }
  }

  /**
   * Constructor to invoke a private constructor that has been annotated with
   * KeyField attributes.
   */
  public KeyConstructor () {
    m_mapping = Mapping.UNKNOWN;
  }

  /**
   * Create the the object instance using the annotated constructor of the named class.
   * 
   * @param className The className of object to instantiate
   * @return The newly allocated object instance, or null if no matching constructor exists
   * @throws CannotConstruct If the class can't be located or the constructor call fails
   * @throws IllegalArgumentException If a key value cannot be converted
   */
  public Object invokeConstructor (String className) throws CannotConstruct, IncompleteAnnotations {
    Object obj = null;
    try {
      // obj stays null when no constructor has as many KeyField parameters as values were added.
      obj = createObject (Class.forName (className));
    } catch (ClassNotFoundException ex) {
      throw new CannotConstruct ("class not found: " + ex.getMessage (), ex);
    } catch (InstantiationException ex) {
      throw new CannotConstruct ("reflection error: " + ex.getMessage (), ex);
    } catch (InvocationTargetException ex) {
      Throwable cause = ex.getCause ();
      // Errors and runtime exceptions thrown by the constructor body are rethrown as they are, so
      // callers see the original. Only checked causes are wrapped.
      if (cause != null && cause instanceof java.lang.Error) {
        throw (java.lang.Error)cause;
      } else if (cause != null && cause instanceof RuntimeException) {
        throw (RuntimeException)cause;
     } else {
        throw new CannotConstruct ("reflection error: " + ex.getMessage (), ex);
      }
    } catch (IllegalAccessException ex) {
      throw new CannotConstruct ("access error: " + ex.getMessage (), ex);
    }
    return obj;
  }

  /**
   * Used for debug/message purposes
   */
  public String displayConstructor (String className) {
    String msg;
    try {
      Class<?> cls = Class.forName (className);
      Constructor<?> c = findAnnotatedConstructor (cls);
      if (c != null)
        msg = c.toString ();
      else
        msg = "(none)";
    } catch (ClassNotFoundException ex) {
      msg = "class not found: " + ex.getMessage ();
    }
    return msg;
  }

  /**
   * Add a new key value to the map.  This method had to be invoked before the constructor is invoked.
   * This variant is used when the value is given as its String representation.
   * @param name The key field name that this value corresponds to
   * @param value The value to add
   */
  public void addKeyValue (String name, String value) {
    // Overload resolution uses the static type, so a String held in an Object variable takes the
    // Object variant.
    assert (m_mapping == Mapping.UNKNOWN || m_mapping == Mapping.STRING);
    m_mapping = Mapping.STRING;
    m_keyValues.put (name, value);
  }

  /**
   * Add a new key value to the map.  This method had to be invoked before the constructor is invoked
   * @param name The key field name that this value corresponds to
   * @param value The value to add
   */
  public void addKeyValue (String name, Object value) {
    assert (m_mapping == Mapping.UNKNOWN || m_mapping == Mapping.OBJECT);
    m_mapping = Mapping.OBJECT;
    m_keyValues.put (name, value);
  }
  
  private Object createObject (Class<?> cls)
      throws InstantiationException, IllegalAccessException, InvocationTargetException {
    Constructor<?> c = findAnnotatedConstructor (cls);
    if (c == null)
      return null;
    // Keyed constructors are private, so access must be enabled before newInstance.
    c.setAccessible (true);
    Class<?>[] paramTypes = c.getParameterTypes ();
    assert (paramTypes.length == m_keyValues.size ());
    if (paramTypes.length > 0) {
      Annotation[][] pa = c.getParameterAnnotations ();
      Object [] args = new Object[paramTypes.length];
      // Each KeyField found fills the next argument slot, so slots follow parameter order.
      int aidx = 0;     // Since @KeyField may no be first annotation, must keep separate index
      for (Annotation[] al : pa) {
        for (Annotation a : al) {
          if (a instanceof KeyField) {
            assert (aidx < paramTypes.length);
            args[aidx] = allocateArg (paramTypes[aidx], (KeyField)a);
            aidx++;
          }
        }
      }
      return c.newInstance (args);
    } else {
      return c.newInstance ();
    }
  }
  
  private Constructor<?> findAnnotatedConstructor (Class<?> cls) {
    Constructor<?>[] clist = cls.getDeclaredConstructors ();
    // Returns the first declared constructor whose KeyField count equals the number of values
    // added. With no values added, an unannotated constructor matches.
    for (Constructor<?> c : clist) {
      int count = 0;
      Annotation[][] pa = c.getParameterAnnotations ();
      for (Annotation[] al : pa) {
        for (Annotation a : al) {
          if (a instanceof KeyField)
            count++;
        }
      }
      Class<?>[] paramTypes = c.getParameterTypes ();
      // The scan stops with IncompleteAnnotations at the first partly annotated constructor, even
      // if a later one would match. Constructors with no KeyField are never rejected here.
      if (count > 0 && paramTypes.length != count) {
        throw new IncompleteAnnotations ("Constructor " + c + 
              " is missing one of more KeyField annotations");
      }
      if (count == m_keyValues.size ())
        return c;
    }
    return null;
  }

  /**
   * Given the current arg type and the corresponding KeyField, return the 
   * appropriate value for the argument.
   * 
   * @param cls The class to create as a target
   * @param kf The KeyField annotation of the argument
   * @return Return an object of the appropriate class, or null if no value was added
   */
  private Object allocateArg (Class<?> cls, KeyField kf) {
    
    if (m_mapping == Mapping.OBJECT) {
      // Object values are passed unchanged. A value that does not fit the parameter type makes
      // newInstance throw IllegalArgumentException.
      return m_keyValues.get (kf.fieldName ());
    } else {
      assert (m_mapping == Mapping.STRING);
      String value = (String)m_keyValues.get (kf.fieldName ());
      // A missing value yields null. For a primitive parameter, newInstance then throws
      // IllegalArgumentException.
      if (value == null)
          return null;
    
      if (cls.equals (String.class))
          return value;
    
      if (cls.equals (Long.class) || cls.equals (long.class)) {
          // The numeric constructors throw NumberFormatException, an IllegalArgumentException, on
          // text such as "12x".
          return new Long (value);
      } else if (cls.equals (Integer.class) || cls.equals (int.class)) {
          return new Integer (value);
      } else if (cls.equals (Short.class) || cls.equals (short.class)) {
          return new Short (value);
      } else if (cls.equals (Character.class) || cls.equals (char.class)) {
          char[] vChars = value.toCharArray ();
          // Exactly one char is required: "a" is accepted and "ab" or "" is rejected.
          if (vChars.length != 1)
              throw new IllegalArgumentException ("Invalid character string '" + value + "'");
          return new Character (vChars [0]);
      } else if (cls.equals (Byte.class) || cls.equals (byte.class)) {
          return new Byte (value);
      } else if (cls.equals (Float.class) || cls.equals (float.class)) {
          return new Float (value);
      } else if (cls.equals (Double.class) || cls.equals (double.class)) {
          return new Double (value);
      } else if (cls.equals (Boolean.class) || cls.equals (boolean.class)) {
          // Any text other than "true", ignoring case, gives false rather than an error.
          return new Boolean (value);
      } else if (cls.isEnum ()) {
          Object[] enums = cls.getEnumConstants ();
          for (Object e : enums) {
              // Matching uses toString, which is the constant name unless the enum overrides it.
              String es = e.toString ();
              if (value.equals (es))
                  return e;
          }
          throw new IllegalArgumentException ("Enumeration " + value + " not found for " + cls);
      } else if (cls.equals (Date.class)) {
          DateFormat df = DateFormat.getDateInstance ();
          // Uses the default-locale date format. Unparseable text returns null here instead of
          // throwing.
          return df.parse (value, new ParsePosition (0));
      } else {
          throw new IllegalArgumentException ("Unknown class " + cls);
      }
    }
  }
  
  enum Mapping {
    UNKNOWN,
    STRING,
    OBJECT;
  }
}
