package com.lanbeto.platform;

/**
 * Interface implemented by a managed object that wants to be notified when the object is deleted
 */
public interface DeleteTrigger {
	/**
   * Called by the runtime when the object is deleted.
   */
  public void uponDelete ();
}
