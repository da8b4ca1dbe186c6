package com.lanbeto.platform.management;

/**
 * Special Exit error. Not a true "error" but instead used to exit normally
 * from an error return from a deployment.
 */
public class Exit extends Error {
	/**
	 * Constructor.
	 * 
	 * @param exitCode Exit code of the failure.
	 */
	public Exit(int exitCode) {
		super("Fragment deploy failed with exit code " + exitCode); //$NON-NLS-1$
		this.m_exitCode = exitCode;
	}
	
	/**
	 * Get the exit code.
	 * 
	 * @return The exit code.
	 */
	public int getExitCode() {
		return this.m_exitCode;
	}
	
    private static final long serialVersionUID = 0;
    private final int m_exitCode;
}
