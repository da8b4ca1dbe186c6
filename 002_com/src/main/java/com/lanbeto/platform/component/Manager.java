package com.lanbeto.platform.component;

import com.lanbeto.ktvm.transaction.DeadlockError;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.componentservice.ConfigLoader;
import com.lanbeto.platform.security.kssl.Principal;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ListIterator;

//------------------------------------------------------------------------------
// Component Manager
//------------------------------------------------------------------------------
// Manager of Java components based on .properties files. Optional parameters
// specify configuration files to load and Java notifier classes to load.
//------------------------------------------------------------------------------

class Manager extends Thread {
    //-------------------------------------------------------
    // Members.
    //-------------------------------------------------------

    // List of loaded components, to be used on way out.
    private ArrayList<Component> m_components;

    // String name of properties file to look for.
    private final String m_propertiesFileName = "ast.properties";

    // Old properties file name for compatibility.
    private final String m_deprecatedPropertiesFileName = "lanbeto.properties";

    // Authentication
    private Principal m_principal;

    //-------------------------------------------------------
    // Static methods.
    //-------------------------------------------------------

    // Create a manager with an empty component list.
    Manager() {
        m_components = new ArrayList<Component>();
    }

    // Exception saved by the load transaction and rethrown to the caller.
    private static ComponentException componentException = null;

    // Loads all the components currently defined as properties files
    // on the class loader, inside a transaction.
    static void loadComponents() throws ComponentException {
        // The caller must not already be in a transaction; this method starts its own.
        assert Transaction.isActive() == false;

        // Transaction.run may throw only Rollback, so a load failure is stored in the static field
        // and rethrown after execute returns.
        componentException = null;
        new Transaction() {
            @Override
            public void run() throws Rollback {
                try {
                    Manager initializer = new Manager();
                    initializer.getComponents();
                    initializer.doLoadComponents();
                    // The shutdown hook is registered only after every component has loaded, so a
                    // failed load never triggers unloading at exit.
                    Runtime.getRuntime().addShutdownHook(initializer);
                }
                catch (ComponentException ex) {
                    // If there were problems, save the exception back
                    // to the caller and roll back the changes.
                    componentException = ex;
                    throw new Rollback(ex);
                }
            }

        }.execute();

        // Thrown outside the transaction, after the rollback has finished.
        if (componentException != null)
            throw componentException;
    }

    //-------------------------------------------------------
    // Public methods.
    //-------------------------------------------------------

    // Runtime shutdown hook: unload the components in a transaction.
    @Override public void run() {
        new Transaction() {
            @Override
            public void run() throws Rollback {
                try {
                    unloadComponents();
                }
                catch (DeadlockError de) {
                    // Only CANNOT_DISPATCH becomes a logged warning and a rollback with
                    // ResourceUnavailableException; any other deadlock is rethrown unchanged.
                    if (de.getDeadlockType() == DeadlockError.CANNOT_DISPATCH) {
                        // This deadlock happened during shutdown; the work is dropped.
                        String deadlockError = "Component unloading failed during shutdown. All component unloading work has been rolled back and will not be retried:\n" + de.getMessage();
                        Log.warning(deadlockError);
                        throw new Rollback(new ResourceUnavailableException(deadlockError));
                    }
                    else {
                        throw de;
                    }
                }
            }
        }.execute();
    }

    // Load all components.
    // Note, this method does not set up a transactional environment.
    void doLoadComponents() throws ComponentException {
        // Sort the list of components by component type.
        Collections.sort(
            m_components,
            new Comparator<Component>() {
                @Override
                public int compare(Component l, Component r) {
                    // Ordinals span 0 to 3, so the difference cannot overflow. Collections.sort is
                    // stable, so components of one type keep discovery order, deprecated file name
                    // first.
                    return l.componentType.ordinal() - r.componentType.ordinal();
                }
            });

        // Perform component loading authenticated under the
        // ConfigLoader principal.
        authenticate();

        try {
            // Load each component in sorted order.
            for (Component component : m_components) {
                component.load();
            }
        }
        finally {
            // We are done, so revert back to the user thread principal.
            deauthenticate();
        }
    }

    // Deactivate and remove components, via configuration and notifiers.
    // Note, this method does not set up a transactional environment.
    void unloadComponents() {
        // Unloading is done in the reverse order of loading so as not to
        // leave dependencies hanging.
        authenticate();

        // Unload the components in reverse order.
        for (ListIterator reverseIter = m_components.listIterator(m_components.size()); reverseIter.hasPrevious(); ) {
            Component component = (Component)reverseIter.previous();
            component.unload();
        }

        // We are done, so revert back to the user thread principal.
        deauthenticate();
    }

    // Find all component properties files on the class path, the
    // deprecated file name first, and add them as components.
    private void getComponents() throws ComponentException {
        // Start by getting a ClassLoader to search for resources.
        ClassLoader classLoader = this.getClass().getClassLoader();

        // Enumerate the "lanbeto.properties" files on the classpath.
        Enumeration<URL> enumerator = null;

        try {
            // If the class loader finds components, save them on the list.
            enumerator = classLoader.getResources(m_deprecatedPropertiesFileName);
        }
        catch (IOException ex) {
            throw new ComponentException("Component call to getResources failed", ex);
        }

        if (enumerator != null) {
            while (enumerator.hasMoreElements()) {
                URL url = enumerator.nextElement();
                addComponent(url);
            }
        }

        // Enumerate the "ast.properties" files on the classpath.
        try {
            // If the class loader finds components, save them on the list.
            enumerator = classLoader.getResources(m_propertiesFileName);
        }
        catch (IOException ex) {
            throw new ComponentException("Component call to getResources failed", ex);
        }

        if (enumerator != null) {
            while (enumerator.hasMoreElements()) {
                URL url = enumerator.nextElement();
                addComponent(url);
            }
        }
    }

    // Create a component from a properties file. Also used by WhiteBox to
    // load individual components.
    void addComponent(URL url) throws ComponentException {
        assert m_components != null;

        // The properties file is fully read before the duplicate check, so a malformed duplicate
        // still fails.
        Component component = new Component(url);
        // Check that the component has not yet been found.
        for (Component compAlreadyFound : m_components) {
            // Duplicates are decided by Component-Name alone; the first one found is kept and
            // later ones are only logged.
            if (compAlreadyFound.name.equals(component.name)) {
                // The component has been found. Do not load it again.
                Log.info("Skipping component " + component.quotedName + " from " + component.fileName + ". It has already been found in " + compAlreadyFound.fileName);
                return;
            }
        }
        m_components.add(component);

    }

    // Return a list of the component names loaded by the manager.
    String[] loadedComponentsList() {
        // Names follow list order, which after doLoadComponents is load order.
        String[] compNames = new String[m_components.size()];
        for (int i = 0; i < m_components.size(); i++) {
            compNames[i] = m_components.get(i).name;
        }
        return compNames;
    }

    //-------------------------------------------------------
    // Private methods.
    //-------------------------------------------------------

    // Authenticate the current thread through ConfigLoader and keep the
    // returned principal.
    private void authenticate() {
        // Each call overwrites the stored principal; deauthenticate releases whichever was stored
        // last.
        m_principal = ConfigLoader.authenticate();
    }

    // Deauthenticate the current thread using the principal stored in a
    // private member.
    private void deauthenticate() {
        ConfigLoader.deauthenticate(m_principal);
    }
}
