package com.lanbeto.test.management;

/**
 * Exception, thrown when a management command can't be
 * executed successfully, for some reason.  
 * 
 */
public class CommandFailed extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructors are package-private, so only this package creates the exception.
	 */
	CommandFailed(String message) {
		super (message);
	}
	
	CommandFailed(String message, Throwable cause) {
		super(message, cause);
	}
	
	CommandFailed(Throwable cause) {
		super(cause);
	}
}
