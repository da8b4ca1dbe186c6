package com.lanbeto.platform;

/**
 * <p>
 * Class that can be passed to an operation as an OUT operation parameter,
 * declared as
 *
 * <pre><code>OutParameter&lt;T&gt;</code></pre>
 *
 * where T is a reference type. The value can be obtained with the getters
 * in {@link Parameter}, for example {@link Parameter#getObjectValue()}.
 *
 * @see Parameter
 * @see Any
 */
@Deprecated
public final class OutParameter< T > extends Parameter< T >
{
   /**
    * <p>
    * Construct a new <code>OutParameter</code> object with an initial value of
    * {@code null}.</p>
    */
   public OutParameter()
   {
      // invoke the super
      super();
   }

   /**
    * <p>
    * Construct a new <code>OutParameter</code> object with value {@code value}.</p>
    * @param value
    *    The initial value of the parameter.
    */
   public OutParameter( T value )
   {
      // invoke the super
      super( value );
   }
}
