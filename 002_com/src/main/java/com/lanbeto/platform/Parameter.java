package com.lanbeto.platform;

/**
 * <p>
 * Class that can be passed to an operation as an operation parameter, declared as
 *
 * <pre><code>Parameter&lt;T&gt;</code></pre>
 *
 * where T is a reference type. The value can be obtained in the operation
 * implementation by invoking {@link #getValue()}, {@link #getObjectValue()},
 * {@link #getShortValue()}, ...
 * <p/>
 * The typed getters return a default value when no value has been set.
 *
 * @see OutParameter
 * @see Any
 */
@Deprecated
public class Parameter< T >
{
   // the VALUE of the parameter
   private T value;

   /**
    * <p>
    * Construct a new <code>Parameter</code> object with an initial value of
    * {@code null}.</p>
    */
   public Parameter()
   {
      // set parameter to null
      this.value = null;
   }

   /**
    * <p>
    * Construct a new <code>Parameter</code> object with value {@code value}.</p>
    * @param value
    *    The initial value of the parameter.
    */
   public Parameter( T value )
   {
      // set parameter to specified value
      this.value = value;
   }

   /**
    * <p>
    * Return the value of the parameter.</p>
    */
   public T getValue()
   {
      // return the value
      return this.value;
   }

   /**
    * <p>
    * Set the value of the parameter.
    * @param value
    *    The value to be set.
    * </p>
    */
   public void setValue( T value )
   {
      // set the value
      this.value = value;
   }

   /**
    * <p>
    * Return a string representation of the parameter.</p>
    */
   @Override
   public String toString()
   {
      // return the string value of the value
      return String.valueOf( this.value );
   }

   /**
    * <p>
    * Return the boolean value of the parameter.</p>
    */
   protected boolean getBooleanValue()
   {
      // The cast assumes the stored value is a Boolean; a value of another type raises
      // ClassCastException. An unset value reads as false. Setters cast to T unchecked, so due to
      // erasure a mismatched wrapper is accepted when stored and fails only when it is read.
      Boolean b = ( Boolean )this.getValue();
      if ( b != null )
      {
         // Auto-unboxing applies here, and it is safe because b was checked for null just above.
         return b;
      }
      else
      {
         // return a false value
         return false;
      }
   }

   /**
    * <p>
    * Set the boolean value of the parameter.
    * @param value
    *    The boolean value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setBooleanValue( boolean value )
   {
      // get the boolean value
      Boolean bValue = Boolean.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the byte value of the parameter.</p>
    */
   protected byte getByteValue()
   {
      // get the internal object
      Byte b = ( Byte )this.getValue();
      // An unset value returns 0. The wrappers are not converted into each other, so an Integer
      // stored with setIntValue and read here throws ClassCastException.
      if ( b != null )
      {
         // return the byte value
         return b.byteValue();
      }
      else
      {
         // return the default value
         return 0;
      }
   }

   /**
    * <p>
    * Set the byte value of the parameter.
    * @param value
    *    The byte value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setByteValue( byte value )
   {
      // get the byte value
      Byte bValue = Byte.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the char value of the parameter.</p>
    */
   protected char getCharValue()
   {
      // get the internal object
      Character b = ( Character )this.getValue();
      // An unset value returns the char with code 0, not a space.
      if ( b != null )
      {
         // return the char value
         return b.charValue();
      }
      else
      {
         // return the default value
         return ( char )0;
      }
   }

   /**
    * <p>
    * Set the char value of the parameter.
    * @param value
    *    The char value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setCharValue( char value )
   {
      // get the char value
      Character bValue = Character.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the short value of the parameter.</p>
    */
   protected short getShortValue()
   {
      // get the internal object
      Short b = ( Short )this.getValue();
      // An unset value returns 0, and a value stored as any other wrapper fails the cast.
      if ( b != null )
      {
         // return the short value
         return b.shortValue();
      }
      else
      {
         // return the default value
         return 0;
      }
   }

   /**
    * <p>
    * Set the short value of the parameter.
    * @param value
    *    The short value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setShortValue( short value )
   {
      // get the short value
      Short bValue = Short.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the int value of the parameter.</p>
    */
   protected int getIntValue()
   {
      // get the internal object
      Integer b = ( Integer )this.getValue();
      // An unset value returns 0. A stored Short or Long is not widened or narrowed, so the cast
      // fails.
      if ( b != null )
      {
         // return the int value
         return b.intValue();
      }
      else
      {
         // return the default value
         return 0;
      }
   }

   /**
    * <p>
    * Set the int value of the parameter.
    * @param value
    *    The int value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setIntValue( int value )
   {
      // get the int value
      Integer bValue = Integer.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the long value of the parameter.</p>
    */
   protected long getLongValue()
   {
      // get the internal object
      Long b = ( Long )this.getValue();
      // An unset value returns 0L. A stored Integer is not widened, so the cast fails.
      if ( b != null )
      {
         // return the long value
         return b.longValue();
      }
      else
      {
         // return the default value
         return 0L;
      }
   }

   /**
    * <p>
    * Set the long value of the parameter.
    * @param value
    *    The long value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setLongValue( long value )
   {
      // get the long value
      Long bValue = Long.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the float value of the parameter.</p>
    */
   protected float getFloatValue()
   {
      // get the internal object
      Float b = ( Float )this.getValue();
      // An unset value returns 0.0f, and a stored Double fails the cast.
      if ( b != null )
      {
         // return the float value
         return b.floatValue();
      }
      else
      {
         // return the default value
         return 0.0f;
      }
   }

   /**
    * <p>
    * Set the float value of the parameter.
    * @param value
    *    The float value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setFloatValue( float value )
   {
      // get the float value
      Float bValue = Float.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the double value of the parameter.</p>
    */
   protected double getDoubleValue()
   {
      // get the internal object
      Double b = ( Double )this.getValue();
      // An unset value returns 0.0d, and a stored Float fails the cast.
      if ( b != null )
      {
         // return the double value
         return b.doubleValue();
      }
      else
      {
         // return the default value
         return 0.0d;
      }
   }

   /**
    * <p>
    * Set the double value of the parameter.
    * @param value
    *    The double value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setDoubleValue( double value )
   {
      // get the double value
      Double bValue = Double.valueOf( value );

      // set the value
      this.setValue( ( T )bValue );
   }

   /**
    * <p>
    * Return the object value of the parameter.</p>
    */
   protected Object getObjectValue()
   {
      // check for no value on a string
      if ( this.value instanceof String )
      {
         if ( this.value == null )
         {
            return "";
         }
      }

      // This may return null when no value has been set.
      return this.value;
   }

   /**
    * <p>
    * Set the object value of the parameter.
    * @param value
    *    The object value.
    * </p>
    */
   @SuppressWarnings("unchecked")
   protected void setObjectValue( Object value )
   {
      // set the value
      this.setValue( ( T )value );
   }
}
