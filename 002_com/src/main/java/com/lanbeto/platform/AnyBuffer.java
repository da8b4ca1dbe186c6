/*
 * Serializes Java values into a growable byte buffer in the platform's native byte order, and
 * reads primitives back in the same order. Every write goes through a put method that first calls
 * grow so the backing array can hold the new bytes. The typed write methods and putObject map
 * boxed values, strings, dates, enums and managed references to fixed layouts. writeObject adds
 * length-prefixed arrays and a serialized fallback. Getters consume values from the current
 * position, so a buffer that was just written must be rewound before reading.
 */
package com.lanbeto.platform;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Class needed to support RMI, in particular for the AnyBuffer calling convention
 */
public class AnyBuffer {
  /**
   * Strings are encoded as UTF-8, so their length prefix counts bytes, not chars.
   */
  private static final Charset RuntimeCharset = Charset.forName ("UTF-8");
  private static final int DefaultBufferSize = 16;
  private ByteBuffer m_buf;
  /**
   * Capacity of m_buf; grow compares the write position against this rather than against the
   * buffer's limit.
   */
  private int m_size;

  public AnyBuffer () {
    m_size = DefaultBufferSize;
    m_buf = ByteBuffer.allocate (m_size);
    // Native order replaces ByteBuffer's big-endian default, so multi-byte values follow the
    // platform's layout.
    m_buf.order (ByteOrder.nativeOrder ());
  }

  AnyBuffer (byte[] buf) {
    m_size = buf.length;
    // Wrapped without copying; the position starts at 0, so the getters read from the first byte.
    m_buf = ByteBuffer.wrap (buf).asReadOnlyBuffer ();
    m_buf.order (ByteOrder.nativeOrder ());
  }


  void putShort (short value) {
    grow (2);
    m_buf.putShort (value);
  }

  void putInt (int value) {
    grow (4);
    m_buf.putInt (value);
  }

  void putLong (long value) {
    grow (8);
    m_buf.putLong (value);
  }

  void putFloat (float value) {
    grow (4);
    m_buf.putFloat (value);
  }

  void putDouble (double value) {
    grow (8);
    m_buf.putDouble (value);
  }

  void put (byte value) {
    grow (1);
    m_buf.put (value);
  }

  void put (byte[] value) {
    grow (value.length);
    m_buf.put (value);
  }

  void putByteArray (byte[] value) {
    grow (value.length);
    m_buf.put (value);
    m_buf.limit (value.length);
  }

  boolean putObject (Object obj) {
    if (obj instanceof Integer) {
      putInt ((Integer)obj);
    } else if (obj instanceof Long) {
      putLong ((Long)obj);
    } else if (obj instanceof String) {
      String s = (String)obj;
      byte[] bytes = s.getBytes (RuntimeCharset);
      // Layout is an 8-byte byte count followed by the UTF-8 bytes; for example "hé" writes the
      // count 3 and then three bytes.
      putLong ((long)bytes.length);
      put (bytes);
    } else if (obj instanceof Short)
      putShort ((Short)obj);
    else if (obj instanceof Character)
      putInt ((int)((Character)obj).charValue ());
    else if (obj instanceof Float)
      putFloat ((Float)obj);
    else if (obj instanceof Double)
      putDouble ((Double)obj);
    else if (obj instanceof Date)
      putLong (((Date)obj).getTime ());
    else if (obj instanceof Boolean) {
      boolean b = (Boolean)obj;
      if (b)
        put ((byte)1);	// True
      else
	    put ((byte)0);	// False
    }
    else if (obj instanceof Byte)
      put (((Byte)obj).byteValue ());
    else if (ManagedObject.isManaged (obj)) {
      // This is checked before Enum, so an object that is both managed and an enum is written as
      // an object reference.
      put (ManagedObject.getObjectReference (obj));
    }
    else if (obj instanceof Enum) {
      int ordinal = ((Enum)obj).ordinal();
      // Writes the value TypeDescriptor maps from the ordinal, not the ordinal itself.
      putInt (TypeDescriptor.ordinal_to_value(obj, ordinal));
    } else
      return false;
    return true;
  }

  public void writeBoolean (boolean value) {
    if (value)
      put ((byte)1);
    else
      put ((byte)0);
  }

  public void writeByte (int value) {
    put ((byte)value);
  }

  /**
   * Chars take 4 bytes, matching the Character case in putObject.
   */
  public void writeChar (int value) {
    putInt (value);
  }

  public void writeShort (int value) {
    putShort ((short)value);
  }

  public void writeInt (int value) {
    putInt (value);
  }

  public void writeLong (long value) {
    putLong (value);
  }

  public void writeFloat (float value) {
    putFloat (value);
  }

  public void writeDouble (double value) {
    putDouble (value);
  }

  public void writeEnum (Object value) {
    checkNullObject (value);
    assert (value instanceof Enum) : "Passed a non-enum value to writeEnum.";
    int ordinal = ((Enum)value).ordinal();
    putInt (TypeDescriptor.ordinal_to_value(value, ordinal));
  }

  void writeObject (Object value) {
    assert (value != null) : "Code-generation error. Can't write a null Object directly";
    // Arrays are written as an 8-byte length followed by each element, with nested arrays
    // recursing; for example, int[]{1,2} yields 8+4+4 = 16 bytes.
    Class<?> cls = value.getClass ();
    if (cls.isArray ()) {
      int len = Array.getLength (value);
      putLong ((long)len);
      for (int i = 0; i < len; i++) {
	      Object obj = Array.get(value, i);
	      if (obj == null) {
	        // Write zeros sized for the array's component type.
	        Class<?> at = cls.getComponentType();
	        int size = 0;
	        // Null elements are padded with zeros of the width a non-null element would take, so
	        // later elements stay aligned. The tests ask whether the component type can hold the
	        // wrapper, so Object[] or Number[] match this first branch and pad 8 bytes.
	        if (at.isAssignableFrom (Long.class) || at.isAssignableFrom(Double.class) ||
	               at.isAssignableFrom (String.class) || at.isAssignableFrom (Date.class)) {
		        size = 8;
          } else if (at.isAssignableFrom (Integer.class) || at.isAssignableFrom (Character.class) ||
            at.isAssignableFrom (Float.class)) {
            size = 4; 
          } else if (at.isAssignableFrom (Short.class))
		        size = 2;
	        else if (at.isAssignableFrom (Boolean.class) || at.isAssignableFrom (Byte.class))
		        size = 1;
	        else if (at.isEnum()) 
					  size = 4;
          else if (ManagedObject.isManagedClass (at))
	          size = TypeDescriptor.ReferenceSize;
          else
	          size = 16;
	        // Now write out the right number of bytes.
	        for(; size > 0; size-- ) put( (byte) 0);
	      } else
	        writeObject (Array.get (value, i));
      }
    } else {
      // Types that putObject does not handle fall back to Java serialization when they are
      // Serializable; otherwise the call throws.
      boolean put = putObject (value);
      if (!put) {
        if (value instanceof Serializable) {
         	writeSerializableStream(value);
        } else
          throw new IllegalArgumentException("illegal parameter type " + cls.getName ());
      }
    }
  }

  public void writeJavaObject (Object value) {
    checkNullObject (value);
    writeObject (value);
  }

  public void writeManagedObject (Object value) {
    if (value == null) {
      // A null reference is written as ReferenceSize zero bytes.
      int size = TypeDescriptor.ReferenceSize;
      while (size > 0) {
        put ((byte)0);
        size--;
      }
    } else if (!ManagedObject.isManaged (value))
      throw new IllegalArgumentException("A non-managed, non-serializable, object of type "
             + value.getClass ().getName () + " was passed as a parameter to a remote method call.");
    else
      put (ManagedObject.getObjectReference (value));
  }

  public void writeSerializableStream (Object value) {
    checkNullObject (value);
    assert (!value.getClass ().isArray ());
    byte [] arr = Any.serializeObject (value);
    writeAnyHeader ((long)arr.length, TypeDescriptor.DSE_DOMID_SYS, TypeDescriptor.DSE_TYPEID_BYTES);
    put (arr);
  }

  private void writeAnyHeader (long length, int domainId, int typeId) {
    // The order in the buffer is length, type id, domain id, which differs from the parameter
    // order.
    putLong (length);
    putInt (typeId);
    putInt (domainId);
  }
  
  /**
   * Check if this object is a null reference.  If so, throw an
   * exception.
   *
   * @throws IllegalArgumentException.
   */
  private void checkNullObject (Object value) {
    if (value == null)
      throw new IllegalArgumentException ("null parameters are not supported");
  }

  /**
   * Getters read at the current position and advance it; rewind first to read what was written.
   */
  int getInt () {
    return m_buf.getInt ();
  }
  
  short getShort () {
    return m_buf.getShort ();
  }
  
  long getLong () {
    return m_buf.getLong ();
  }
  
  float getFloat () {
    return m_buf.getFloat ();
  }
  
  double getDouble () {
    return m_buf.getDouble ();
  }

  byte get () {
    return m_buf.get ();
  }

  void get (byte[] value) {
     m_buf.get (value);
  }

  /**
   * For a wrapped buffer this is the wrapped array's length.
   */
  int size () {
    return m_buf.limit ();
  }
  
  /**
   * Number of bytes written so far, or read so far after a rewind.
   */
  int length () {
    return m_buf.position ();
  }
  
  void rewind () {
    m_buf.rewind ();
  }
  
  byte[] rawarray() {
      return m_buf.array ();
  }
  
  byte[] array () {
    // Copies only the written prefix, because the backing array also holds unused capacity.
    int len = m_buf.position ();
    byte[] b = new byte[len];
    System.arraycopy (m_buf.array (), 0, b, 0, len);
    return b;
  }

  private void grow (int size) {
    if (m_buf.position () + size > m_size) {
      // Doubling the larger of the capacity and the request always fits, since the position is at
      // most m_size, so position + size <= 2 * max. For example, at capacity 16 and position 14,
      // adding 8 bytes gives 32; adding 100 bytes at position 0 gives 200.
      int newSize = (Math.max (m_size, size)) * 2;
      ByteBuffer tmpBuf = ByteBuffer.allocate (newSize);
      tmpBuf.order (ByteOrder.nativeOrder ());
      // Copies only the written bytes, leaving the new buffer's position where the old one's was.
      tmpBuf.put (m_buf.array (), 0, m_buf.position ());
      assert (tmpBuf.position () == m_buf.position ());
      m_buf = tmpBuf;
      m_size = newSize;
    }
  }
}
