package com.lanbeto.platform.management;

/**
 * Valid engine coordinator command strings.
 */
enum CoordinatorCommand {
	/**
	 * Each constant carries its coordinator command string, always prefixed "swcoord:". toString
	 * returns that string, not the enum name, so concatenation yields the command form; use name()
	 * for the Java identifier.
	 */
	START_ENGINE("swcoord:engstart"), //$NON-NLS-1$
	STOP_ENGINE("swcoord:engterminate"), //$NON-NLS-1$
	GET_ENGINE("swcoord:getengines"), //$NON-NLS-1$
	LOAD_SPEC("swcoord:loadspec"), //$NON-NLS-1$
	UNLOAD_SPEC("swcoord:unloadspec"), //$NON-NLS-1$
	ENGINE_STATUS("swcoord:engstatus"), //$NON-NLS-1$
	DEFINE_MACRO("swcoord:definemacro"), //$NON-NLS-1$
    PUT_FILE("swcoord:putfile"), //$NON-NLS-1$
	REGISTRY_READ("swcoord:regread"), //$NON-NLS-1$
	REGISTRY_WRITE("swcoord:regwrite"), //$NON-NLS-1$
	AUTHENTICATE("swcoord:authenticate"), //$NON-NLS-1$
	FILE_ACCESS("swcoord:fileaccess"), //$NON-NLS-1$
	SET_SECURE("swcoord:setsecure");  //$NON-NLS-1$

	/**
	 * Constructor.
	 *
	 * @param command The command string associated with the message.
	 */
	CoordinatorCommand(String command) {
		this.m_command = command;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		return this.m_command;
	}
	
	private final String m_command;
}
