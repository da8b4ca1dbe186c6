/*
 * An unchecked `Error` type with an optional message and no state of its own.
 */
package com.lanbeto.platform;

public class StateConflictError extends Error {

    public static final long serialVersionUID = 1L;

    public StateConflictError() {
        super();
    }

    public StateConflictError(String message) {
        super(message);
    }
}
