package com.lanbeto.ktvm.transaction;

/**
 * <p>
 * Thrown if a disallowed deadlock is detected.
 * </p>
 */
public class DeadlockError extends Error {
	public static final long serialVersionUID = 1L;
	
	public static final int OBJECT_DESTROYED = 5;
	public static final int DEADLOCK = 7;
	public static final int CANNOT_DISPATCH = 18;
	public static final int OPERATION_RETRY = 19;

	private int m_deadlockType;

	/**
	 * <p>
	 * Constructs a new DeadlockError with undefined detail message and
	 * the DEADLOCK deadlock type.
	 * </p>
	 */
	public DeadlockError() {
		// Both shorter constructors default the type to DEADLOCK, so only the two-argument
		// constructor yields another code.
		m_deadlockType = DEADLOCK;
	}

	/**
	 * <p>
	 * Constructs a new DeadlockError with the specified detail message and
	 * the DEADLOCK deadlock type.
	 * </p>
	 * 
	 * @param message
	 *            The detail message
	 */
	public DeadlockError(String message) {
		super(message);
		m_deadlockType = DEADLOCK;
	}

	/**
	 * <p>
	 * Constructs a new DeadlockError with the specified detail message and
	 * deadlock type.
	 * </p>
	 * 
	 * @param message
	 *            The detail message
	 * @param deadlockType
	 *            The deadlock type
	 */
	public DeadlockError(String message, int deadlockType) {
		super(message);
		// The type is stored unchecked, so getDeadlockType returns any int given, including values
		// that match none of these constants.
		m_deadlockType = deadlockType;
	}

	/**
	 * <p>
	 * Returns the deadlock type.
	 * </p>
	 * 
	 * @return The deadlock type
	 * @see #OBJECT_DESTROYED
	 * @see #DEADLOCK
	 * @see #CANNOT_DISPATCH
	 */
	public int getDeadlockType() {
		return m_deadlockType;
	}
}
