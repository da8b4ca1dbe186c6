package com.lanbeto.platform.management;

import com.lanbeto.platform.management.protocol.Protocol;
import com.lanbeto.platform.management.protocol.Request;
import com.lanbeto.platform.management.protocol.Response;

import java.util.List;

/**
 * Admin engine reset handling.
 */
public class Reset {

    /**
     * Any reply to this command counts as the engine being up; a FatalError means not yet.
     */
    static final String PING_NODE_COMMAND = "switch[1]:getValue name=ignored";

    // This command allows deploy to tell that the admin engine is running
    static final String STARTUP_STATUS_COMMAND = "switch:startupStatus";
    /**
     * Both fragments are matched with contains, and either one ends the ready wait.
     */
    static final String STARTUP_STATUS_READY_RESP_FRAG = "OK:ready";
    static final String STARTUP_STATUS_FAILED_RESP_FRAG = "FAILED:";

    // Command to start the admin service
    static final String START_ADMIN_SERVICE_COMMAND = "switch:startAdminService";

    // Coordinator group name of the admin engine
    static final String ADMINISTRATION_ENGINE_NAME = "System::administration";

    // Registry key field value to start java in an engine
    static final String START_JVM_REGISTRY_VALUE = "startJVM";

    // commands used to reset the admin engine
    static final String ENGINE_NAME_RESULT = "name";
    static final String REALM_TARGET = "realm";
    static final String ENABLE_SECURITY_COMMAND = "enableadmin";

    // this is the maximum time that deploy will wait for the admin engine to
    // startup.
    static final int STARTUP_WAIT_TIMEOUT_SECONDS = 300;

    // time between pings in milliseconds
    static final int STARTUP_WAIT_POLL_INTERVAL_MS = 100;

    private final Connection m_connection;
    private final Output m_output;

    private boolean m_hasAdminJVM;
    private boolean m_resetNodeExecuted;

    private static final String _SYSTEM_ENGINE_GROUP_PREFIX = "System::";

    // registry key field value to remove java types from the classpath
    private static final String _REMOVE_JAVA_TYPES_REGISTRY_VALUE = "removeJavaTypes";

    Reset (Connection connection, Output output) {
        m_connection = connection;
        m_output = output;
        m_hasAdminJVM = false;
        m_resetNodeExecuted = false;
    }

    /**
     * The admin engine is reset only when a JVM is configured for it. The flag is set last, so a
     * FatalError during the reset leaves it false.
     */
    void resetNode() {
        m_hasAdminJVM = hasJVM(ADMINISTRATION_ENGINE_NAME);
        if (m_hasAdminJVM) {
            resetAdminEngine();
        }
        m_resetNodeExecuted = true;
    }

    /**
     * Valid only after resetNode; true means no admin JVM was found and resetAdminEngine did not
     * run.
     */
    boolean resetDoneByApplication() {
        assert(m_resetNodeExecuted);
        return !m_hasAdminJVM;
    }

    /**
     * Returns whether a JVM is started in the provided engine
     *
     * @param engine the engine name
     * @return true if a JVM is started. false otherwise.
     */
    private boolean hasJVM(String engine) {
        // E.g. "\Engine\System::administration\jvm" for the admin engine.
        String jvmKey = "\\Engine\\" + engine + "\\jvm";

        String value;
        try {
            value = getRegistryValue(jvmKey, START_JVM_REGISTRY_VALUE);
        } catch (Connection.ClientFailure ex) {
            // A failed registry read counts as no JVM; only "true", in any letter case, counts as
            // started.
            m_output.debugPrint("Registry read failed: " + ex.getMessage());
            value = "false";
        }
        return value.equalsIgnoreCase("true");
    }

    private String getRegistryValue(String key, String value)
            throws Connection.ClientFailure {
        StringBuilder request = new StringBuilder();
        request.append(CoordinatorCommand.REGISTRY_READ);
        request.append(" ");
        request.append(key);
        request.append(" ");
        request.append(value);
        Response response = new Response(m_output);

        // Failures here surface as Connection.ClientFailure, which hasJVM catches.
        byte[] coordinatorResponse =
            m_connection.processMessageRecoverableError(request.toString().getBytes());

        response.setResponseMessage(new String(coordinatorResponse));
        return response.parseResultMessage("data");
    }

    private void setRegistryValue(String key, String value, String data) {
        StringBuilder request = new StringBuilder();
        request.append(CoordinatorCommand.REGISTRY_WRITE);
        request.append(" ");
        request.append(key);
        request.append(" ");
        request.append(value);
        request.append(" ");
        request.append(data);
        m_connection.processMessage(request.toString().getBytes());
    }

    /**
     * Order matters: audit, stop, set removeJavaTypes before the start so the start picks it up,
     * wait for ready, start the service, enable security, then clear the flag. A FatalError in
     * between leaves removeJavaTypes set to "true".
     */
    private void resetAdminEngine() {
        final String jvmKey = "\\Engine\\" + ADMINISTRATION_ENGINE_NAME + "\\jvm";

        // Check if any other engines are running. This is a user error. If they
        // want to reset the node, they should not have anything running
        auditRunningJVMs();

        m_output.debugPrint("Stopping administration engine ...");

        // make sure the engine is stopped before starting it.
        stopEngine(ADMINISTRATION_ENGINE_NAME);

        // Remove java types from the CLASSPATH when the admin
        // engine (and admin service) is re-started.
        setRegistryValue(jvmKey, _REMOVE_JAVA_TYPES_REGISTRY_VALUE, "true");

        m_output.debugPrint("Starting administration engine ...");

        // Start the engine
        engineCommand(CoordinatorCommand.START_ENGINE, ADMINISTRATION_ENGINE_NAME);

        // Wait up to STARTUP_WAIT_TIMEOUT_SECONDS for the engine to start.
        startupWait();

        m_output.debugPrint("Administration engine is running, starting administration service ...");

        // Start the administration service.
        m_connection.processMessage(START_ADMIN_SERVICE_COMMAND.getBytes());

        m_output.debugPrint("Administration service is running, enabling security ...");

        // Enable security
        Request enableSecRequest = new Request(REALM_TARGET, ENABLE_SECURITY_COMMAND, Protocol.MessageType.Execute);
        Response enableSecResponse = m_connection.sendPluginRequest(enableSecRequest);
        enableSecResponse.validate();
        // if == 0, it is enabled, continue.
        // "Target 'realm' does not exist" is also accepted.
        if (enableSecResponse.getStatus() != Protocol.StatusOk) {
            if (!enableSecResponse.getResponseMessage().contains("Target 'realm' does not exist")) {
                // If it fails (i.e. it is not enabled), then we throw.
                m_output.fail(enableSecResponse.getResponseMessage(), enableSecResponse.getStatus());
            }
        }

        // Set the connection to secure.
        m_connection.processMessage(CoordinatorCommand.SET_SECURE.toString().getBytes());

        // Reset removeJavaTypes to false so that later commands
        // will not also remove java types.
        setRegistryValue(jvmKey, _REMOVE_JAVA_TYPES_REGISTRY_VALUE, "false");
    }

    /**
     * Make sure that there are no running fragments.
     */
    private void auditRunningJVMs() {
        Response response = new Response(m_output);

        m_output.debugPrint("Checking for running fragment JVMs ...");

        // GET_ENGINE takes no argument; the empty data is not sent.
        String result = engineCommand(CoordinatorCommand.GET_ENGINE, "");
        response.setResponseMessage(result);
        List<String> names = response.parseResultMessageMultiple(ENGINE_NAME_RESULT);
        List<String> states = response.parseResultMessageMultiple("state");
        // Names and states are read as parallel lists, matched by index.
        assert(names.size() == states.size()) : response;

        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);

            // skip system engine groups
            if (name.startsWith(_SYSTEM_ENGINE_GROUP_PREFIX)) {
                continue;
            }

            String state = states.get(i);

            // An engine blocks the reset only if it is neither stopped nor in error and has a JVM.
            if (!engineStopped(state) && hasJVM(name)) {
                m_output.fail("The reset=true option is not allowed when other engines are running.");
            }
        }
    }

    /**
     * stop the named engine.
     *
     * @param engine the engine to stop.
     */
    private void stopEngine(String engine) {
        engineCommand(CoordinatorCommand.STOP_ENGINE, engine);
        // Polls every 500 ms with no time limit until stopped or error; it sleeps before the first
        // check, and interrupts are ignored.
        do {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
            }
        } while (!engineStopped(getEngineState(engine)));
    }

    /**
     * run a command on the coordinator.
     *
     * @param action the command to run.
     * @param data the engine name for start and stop commands.
     * @return the coordinator response.
     */
    private String engineCommand(CoordinatorCommand action, String data) {
        StringBuilder request = new StringBuilder();
        // Only start and stop carry the engine name.
        if (action == CoordinatorCommand.START_ENGINE || action == CoordinatorCommand.STOP_ENGINE) {
            request.append(action);
            request.append(" ");
            request.append(data);
        } else {
            assert(action == CoordinatorCommand.GET_ENGINE) : action;
            request.append(action);
        }
        return new String(m_connection.processMessage(request.toString().getBytes()));
    }
    
    /**
     * Returns the state of the engine.
     *
     * @param engine the engine name
     */
    private String getEngineState(String engine) {
        StringBuilder request = new StringBuilder();
        request.append(CoordinatorCommand.ENGINE_STATUS);
        request.append(" ");
        request.append(engine);

        Response response = new Response(m_output);
        byte[] coordinatorResponse = m_connection.processMessage(request.toString().getBytes());
        response.setResponseMessage(new String(coordinatorResponse));
        return response.parseResultMessage("state");
    }

    /**
     * The engine has stopped when it has reached a final state (stopped or error).
     *
     * @param state state to check
     * @return true if the engine has stopped, false otherwise.
     */
    private boolean engineStopped(String state) {
        assert(state != null);
        // Exact, case-sensitive match on the two final states.
        return state.equals("stopped") || state.equals("error");
    }

    /**
     * Admin engine startup wait.
     */
    private void startupWait() {
        // 300 * 1000 = 300000 ms, five minutes for each of the two phases below, so up to ten
        // minutes in all.
        long timeoutMS = System.currentTimeMillis() + (STARTUP_WAIT_TIMEOUT_SECONDS * 1000);

        // wait for engine reply to ping -- this means that the engine is started
        while (System.currentTimeMillis() < timeoutMS) {
            m_output.debugPrint("Waiting for the administration engine to respond to pings ...");
            try {
                m_connection.processMessage(PING_NODE_COMMAND.getBytes());
                m_output.debugPrint("Administration engine responds ...");
                break;
            } catch (FatalError e) {
                // engine is not ready yet, sleep and wait some more
                try {
                    Thread.sleep(STARTUP_WAIT_POLL_INTERVAL_MS);
                } catch (InterruptedException ignore) {
                    return;
                }
            }
        }

        // Wait for engine to be ready to start the administration service.
        timeoutMS = System.currentTimeMillis() + (STARTUP_WAIT_TIMEOUT_SECONDS * 1000);
        // When this deadline passes the method returns normally and raises no error.
        while (System.currentTimeMillis() < timeoutMS) {
            m_output.debugPrint("Waiting for the administration engine to return startup status of ready ...");

            String response = null;
            try {
                    response = new String(m_connection.processMessage(STARTUP_STATUS_COMMAND.getBytes()));
                    // A "FAILED:" status ends the wait and is reported as a failure below.
                    if (response.contains(STARTUP_STATUS_READY_RESP_FRAG)) {
                        m_output.infoPrint("Administration engine is ready ...");
                        break;
                    }

                    m_output.debugPrint("Administration engine responds with " + response);
                    // not ready yet, sleep and wait some more
            } catch (FatalError e) {
                    // A FatalError here is reported and polling continues until the deadline.
                    m_output.infoPrint("Error from the administration engine: " + e.getMessage());
            }

            if (response != null && response.contains(STARTUP_STATUS_FAILED_RESP_FRAG)) {
                m_output.fail("Administration engine startup failed: " + response);
            }

            try {
                Thread.sleep(STARTUP_WAIT_POLL_INTERVAL_MS);
            } catch (InterruptedException ignore) {
                return;
            }
        }
    }
}
