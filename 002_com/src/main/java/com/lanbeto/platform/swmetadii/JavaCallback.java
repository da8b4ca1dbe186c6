package com.lanbeto.platform.swmetadii;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * allows user implementation of conversion from String parameter set
 * to real constructor invocation. Implementations of this class
 * are keyed by the engine they belong to.
 */
@Managed
@KeyList(keys = {
  @Key(name="ByEngine", unique=true, ordered=false, fields={"engineId"})
})
public abstract class JavaCallback
{
  /**
   * return the new instance, creating it via the real constructor
   * passing in the parameters as an array of name/value pairs (which
   * may be null eg creating 'new y ()' passing in type name 'y').
   * The given 'className' is fully qualified with full package name,
   * where applicable, eg "abc.xyz.a_thing" not "a_thing". <br/>
   * If the given type plus parameters does not exist or cannot be run
   * these methods should throw an Exception.
   * @param className package qualified classname
   * @param parameters null or populated array of NameValue pairs
   * @return a type class instance created by real Java constructor
   */
  public abstract Object callConstructor(String className, NameValue[] parameters);

  /**
   * @param engineId the engine this callback belongs to
   */
  public JavaCallback(int engineId)
  {
    this.engineId = engineId;
  }

  // Named in the unique "ByEngine" key, so at most one callback exists per engine id; being final,
  // the key value never changes after construction.
  public final int engineId;

  // Runtime type name this managed class is bound to; the other managed classes here follow the
  // same pattern.
  private static final String _RuntimeType = "swmetadii::JavaCallback";
}
