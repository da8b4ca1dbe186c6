/*
 * Client sends management commands to an engine's JMX server on the local host, logging in with
 * the user name and password given to the constructor. jmxConnect opens the connection on first
 * use and reuses it after that. Every remote call goes through doInvoke, which runs
 * checkInTransaction first and wraps any call failure in CommandFailed. General commands go from
 * runCommand through invoke to the "execute" operation. The inner Configuration reads a file from
 * a URL and sends it to the engine; its load must succeed before its other methods, because they
 * reuse the type, name and version parsed from the load result. tearDown closes the connector.
 */
package com.lanbeto.test.management;

import com.lanbeto.platform.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class Client {
	public Client(String userName, String password) {
		m_userName = userName;
		m_password = password;
	}
	
	/**
	 * Run a command via its fully qualified target name 
	 * 
	 * @param command	Name of the endpoint command (example:  stop)
	 * @param target	Name of the endpoint target (example:  engine)
	 * @param parameters List of name,value pairs to pass to the invoked management command 
	 * @return	Result strings returned from the invoked management command 
	 * @throws CommandFailed
	 */
	public String[] runCommand(String command, String target, HashMap<String,String> parameters) throws CommandFailed,
			Transaction.InvalidTransactionState {
		// These two configuration commands are rejected before any connection is opened. Only
		// Configuration.load sends file contents, so runCommand cannot load.
		if (target.equals("configuration")) {
			if (command.equals("load")) {
				throw new CommandFailed("load configuration is not supported by runCommand.  Use loadConfigurationData() or loadConfigurationResource() instead.");
			} else if (command.equals("loadactivate")) {
				throw new CommandFailed("loadactivate configuration is not supported");					
			}
		}
		
		jmxConnect();
		
		String[] params = null;
		// With null parameters, params stays null and invoke sends only command and target. Each
		// entry becomes "key=value", in HashMap iteration order; for example {name=x} gives
		// "name=x".
		if (parameters != null) {
			params = new String[parameters.size()];

			int i = 0;
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				params[i++] = entry.getKey() + "=" + entry.getValue();
			}
		}
		return invoke(command, target, params);
	}
	
	/**
	 * Close the JMX connector, if one was opened. Failures are logged.
	 */
	public void tearDown() {
		// A failure to close is only logged to the root logger and is never thrown to the caller.
		try {
			if (m_jmxConnector != null) {
				m_jmxConnector.close();
			}				
		} catch (IOException ex) {
			Logger.getLogger("").log(Level.WARNING, "Failed to close jmx connector file", ex);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Closes the connector when the Client is collected, in case tearDown was never called.
		tearDown();
	}
	
	/**
	 * Configuration is an inner class, so it shares the outer client's connection, object names
	 * and doInvoke/invoke helpers.
	 */
	public final class Configuration {
		public Configuration(URL url) {
			m_url = url;	
		}
		
		public void load() throws CommandFailed, Transaction.InvalidTransactionState {
			jmxConnect();

			// Read in the config data and send it to the engine as a string
			
			InputStream is;
			try {
				is = m_url.openStream();
			} catch (IOException ex) {
				throw new CommandFailed("failed to open URL " + m_url.toString() + ": " + ex.getMessage());
			}
			// The whole resource is read into one string. It is sent with the URL text and two
			// false flags to loadNamedResource on the configuration MBean, not through "execute".
			String data = readInputStream(is);
			Object[] params = {m_url.toString(), data, new Boolean(false), new Boolean(false)};
			String[] sig = {"java.lang.String", "java.lang.String", "java.lang.Boolean", "java.lang.Boolean"};
			String[] results;
			results = doInvoke(m_configurationName, "loadNamedResource", params, sig);
			
			// Parse out the version type, name, etc. and build up a parameter set that
			// can be used in subsequent calls
			m_versionInfo = new HashMap<String,String>();
			for (String r : results) {
				// Whitespace is removed before splitting at "=", so "name = foo" becomes key
				// "name" and value "foo". A later duplicate key overwrites an earlier one, and a
				// line with no "=" throws ArrayIndexOutOfBoundsException.
				String[] nv = r.replaceAll("\\s","").split("=");
				m_versionInfo.put(nv[0], nv[1]);
			}
			
			// For this code to work properly, all three fields need to be set
			// appropriately
			assert(m_versionInfo.get("type") != null);
			assert(m_versionInfo.get("name") != null);
			assert(m_versionInfo.get("version") != null);
			
			// Setting m_parameters is what marks the configuration as loaded for checkLoaded. It
			// is assigned only after parsing, so a load that fails earlier leaves it unchanged.
			m_parameters = new String[] {
				"type=" + m_versionInfo.get("type"),
				"name=" + m_versionInfo.get("name"),
				"version=" + m_versionInfo.get("version")
			};
		}
		
		public void activate() throws CommandFailed, Transaction.InvalidTransactionState {
			checkLoaded();
			invoke("activate", "configuration", m_parameters);
		}
		
		public void deactivate() throws CommandFailed, Transaction.InvalidTransactionState {
			checkLoaded();
			invoke("deactivate", "configuration", m_parameters);
		}
		
		public void remove() throws CommandFailed, Transaction.InvalidTransactionState {
			checkLoaded();
			invoke("remove", "configuration", m_parameters);
		}
		
		public String[] display() throws CommandFailed, Transaction.InvalidTransactionState {
			checkLoaded();
			return invoke("display", "configuration", m_parameters);
		}
		
		public String[] export() throws CommandFailed, Transaction.InvalidTransactionState {
			checkLoaded();
			return invoke("export", "configuration", m_parameters);
		}
		
		public String getType() throws CommandFailed {
			checkLoaded();
			return m_versionInfo.get("type");
		}
		
		public String getName() throws CommandFailed {
			checkLoaded();
			return m_versionInfo.get("name");
		}
		
		public String getVersion() throws CommandFailed  {
			checkLoaded();
			return m_versionInfo.get("version");
		}
		
		public ConfigurationState getState() throws CommandFailed, Transaction.InvalidTransactionState {
			checkLoaded();
			
			assert(m_parameters.length == 3);
			
			// Adding delimiter=| makes display return a header row and a value row, with columns
			// separated by "|".
			String[] parameters = {
				m_parameters[0],
				m_parameters[1],
				m_parameters[2],
				"delimiter=|"
			};
			
			String[] display = invoke("display", "configuration", parameters);
			assert(display.length == 2);
			// split takes a regular expression, so the pipe has to be escaped.
			String[] names = display[0].split("\\|");
			String[] values = display[1].split("\\|");
			
			assert(names.length == values.length);
			
			ConfigurationState state = null;
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals("State")) {
					if (values[i].equals("Active")) {
						state = ConfigurationState.Active;
					} else {
						// Any state other than Active is reported as Inactive
						state = ConfigurationState.Inactive;
					}
					break;
				}
			}
			
			// Stays null if no column is named "State".
			return state;
		}
		
		private void checkLoaded() throws CommandFailed {
			if (m_parameters == null) {
				throw new CommandFailed("Configuration is not loaded");
			}
		}
		
		private String[] m_parameters = null;
		private HashMap<String,String> m_versionInfo;
		private URL m_url;		
	};
	
	private String[] invoke(String command, String target, String[] parameters) throws CommandFailed,
			Transaction.InvalidTransactionState {
		// Command and target are always sent. A third argument is added only when parameters is
		// non-null, and every argument is declared as java.lang.String.
		int numArgs = 2;
		if (parameters != null) {
			numArgs++;
		}
		Object[] params;
		String[] sig; 
		Object result = null;
		
		params = new Object[numArgs];
		sig = new String[numArgs];
		
		params[0] = command;
		params[1] = target;
		if (parameters != null) {
			// Parameters are joined with single spaces, so {"type=a","name=b"} becomes "type=a
			// name=b". An empty array still sends a third argument, the empty string.
			String allargs = "";
			for (String p : parameters) {
				if (!allargs.isEmpty()) {
					allargs = allargs + " ";
				}
				allargs = allargs + p;
			}
			params[2] = allargs;
		}
		for (int i = 0; i < numArgs; i++) {
			sig[i] = "java.lang.String";
		}
		
		return doInvoke(m_pluginServiceName, "execute", params, sig);
	}
	
	private String[] doInvoke(ObjectName  name, String command, Object[] args, String[] sig) 
			throws CommandFailed, Transaction.InvalidTransactionState {
		// InvalidTransactionState from this check reaches the caller unwrapped. Any exception from
		// the remote call, including a failed cast of its result, becomes CommandFailed.
		checkInTransaction();
		try {
			return (String[])m_mbsc.invoke(name, command, args, sig);
		} catch (Exception ex) {
			throw new CommandFailed(ex);
		}	
	}
	
	/**
	 * Reads in 1024-char chunks using the platform default charset. The stream is closed even when
	 * reading fails. A read error is reported in preference to a close error.
	 */
	private String readInputStream(InputStream stream) throws CommandFailed {
		BufferedReader reader = new BufferedReader (new InputStreamReader(stream));
		StringBuffer stringBuffer = new StringBuffer();
		char[] buffer = new char [1024];
		
		CommandFailed commandFailed = null;
		int bytesRead;
		try {
			while((bytesRead = reader.read(buffer, 0, buffer.length)) != -1) {
				stringBuffer.append(buffer, 0, bytesRead);
			}
		} catch (IOException ex) {
			commandFailed = new CommandFailed(ex);
		}
		
		try {
			stream.close();
		} catch (IOException ex) {
			if (commandFailed == null) {
				commandFailed = new CommandFailed(ex);
			}
		}
		
		if (commandFailed != null) {
			throw commandFailed;
		}
		
		return stringBuffer.toString();
	}
		
	private void jmxConnect() throws CommandFailed {
		
		//if already connected don't reconnect
		if (m_mbsc != null) {
			return;
		}
		// The port comes only from this system property; the host is this machine's own host name.
		String port = System.getProperty("com.lanbeto.management.jmxregistryport");
		if (port == null) {
			throw new CommandFailed("System property com.lanbeto.management.jmxregistryport is not available in this engine - is the adminservice component installed?");
		}
		
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException  ex) {
			throw new CommandFailed(ex);
		}
		
		String addr = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
		
		JMXServiceURL url = null;
		try {
			url = new JMXServiceURL(addr);
		} catch (MalformedURLException ex) {
			throw new CommandFailed(ex);
		}
		
		HashMap<String, String[]> env = new HashMap<String, String[]>();
		env.put(JMXConnector.CREDENTIALS, new String[] { m_userName, m_password});
		
		try {
			m_jmxConnector = JMXConnectorFactory.connect(url, env);
			m_mbsc = m_jmxConnector.getMBeanServerConnection();
		} catch (IOException ex) {
			// If connect succeeded but getMBeanServerConnection failed, the connector is closed
			// and cleared. m_mbsc stays null, so the next call tries to connect again.
			if (m_jmxConnector != null) {
				try {
					m_jmxConnector.close();
				} catch (IOException closeEx) {
					// The original failure is reported instead.
				}
				m_jmxConnector = null;
			}
			throw new CommandFailed(ex);
		}
				
		try {
			// Both names are set after the connection succeeds. doInvoke uses m_pluginServiceName
			// for "execute" and m_configurationName for loadNamedResource.
			m_pluginServiceName = new ObjectName ("com.lanbeto.platform.management", "type", "Management");
			m_configurationName = new ObjectName("com.lanbeto.platform.management", "type", "Configuration");
		} catch (MalformedObjectNameException ex) {
			throw new CommandFailed(ex);
		} catch (NullPointerException ex) {
			throw new CommandFailed(ex);
		}		
	}
	
	private void checkInTransaction() throws Transaction.InvalidTransactionState {
		// The Transaction does no work. The method exists so that execute can raise
		// InvalidTransactionState, which passes straight to the callers of doInvoke.
		new Transaction() {
			@Override
			public void run() throws Rollback {
				// No-op
			}
			
		}.execute();
	}
        
    private String m_userName;
    private String m_password;
	/**
	 * A non-null m_mbsc is what jmxConnect treats as already connected.
	 */
	private MBeanServerConnection m_mbsc = null;
	private ObjectName m_pluginServiceName = null;
	private ObjectName m_configurationName = null; 
	private JMXConnector  m_jmxConnector = null;
}
