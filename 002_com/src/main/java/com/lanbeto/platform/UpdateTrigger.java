package com.lanbeto.platform;

/**
 * This interface had been deprecated. It is no longer supported.
 * @deprecated
 */
@Deprecated
public interface UpdateTrigger {
	/**
	 * Implementers must still define this method, though the interface is unsupported.
	 */
	void uponUpdate();
}
