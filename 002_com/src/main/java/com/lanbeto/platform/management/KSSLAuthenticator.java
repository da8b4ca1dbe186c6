package com.lanbeto.platform.management;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.security.kssl.AuthenticationFailure;
import com.lanbeto.platform.security.kssl.Credential;
import com.lanbeto.platform.security.kssl.CredentialRequired;
import com.lanbeto.platform.security.kssl.ExpiredCredential;
import com.lanbeto.platform.security.kssl.NotAuthenticated;
import com.lanbeto.platform.security.kssl.Principal;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * Transaction that builds a Principal with a text credential and either authenticates it or ends
 * its session. The Principal and credential are created inside the transaction and deleted again
 * by cleanup().
 */
class KSSLAuthenticator extends Transaction {
    //
    //  Actions: authenticate the principal, or end its session
    public enum Action {Authenticate, EndSession};

    //
    //  User name and password (WARNING: insecure!)
    private String m_username;
    private String m_password;

    //
    //  Action to perform
    private Action m_action;

    //
    //  The logger we're using
    private Logger m_logger;

    //
    //  The Principal we're creating for KSSL-based authentication (and session)
    private Principal m_principal;

    //
    //  The credential we're adding to the Principal
    private Credential m_credential;

    //
    //  Constructor: called externally to initialize the class
    KSSLAuthenticator(String username, String password) {
        m_username = username;
        m_password = password;

        m_action = Action.Authenticate;
        m_logger = Logger.getLogger("");
    }

    //
    //  Subject-based constructor (we use this for internal authentication
    //  inside our own component).
    KSSLAuthenticator(Subject subject) {
        m_logger = Logger.getLogger("");

        //
        //  TODO: Are we guaranteed that there will be only one Principal here?
        //  NB: Only the first principal is used; if there are multiple
        //  credentials, the last one we see wins.
        Set<java.security.Principal> list = subject.getPrincipals();
        // Only the first principal's name is used. If the subject has no principals, m_username
        // stays null.
        Iterator<java.security.Principal> iterator = list.iterator();
        if (iterator.hasNext()) {
            java.security.Principal principal = iterator.next();
            m_username = principal.getName();
            m_logger.fine("KSSLAuthenticator found principal ["+m_username+"] ...");
        }
        Set<Object> creds = subject.getPublicCredentials();
        for (Object cred: creds) {
            // Every public credential is cast to String, so a non-String credential throws
            // ClassCastException. When there are several, the last one wins; when there are none,
            // m_password stays null.
            m_password = (String)cred;
            m_logger.fine("KSSLAuthenticator found credential ...");
        }

        m_action = Action.Authenticate;
    }

    //
    //  Explicit setter for the action
    public void setAction(Action action) {
        m_action = action;
    }

    //
    //  The main transaction method to do the authentication
    protected void run() {
        //
        //  OK, we're inside a transaction, so we can do our work
        if (m_action == Action.Authenticate) {
            authenticate();
        } else {
            // EndSession needs an earlier successful authenticate() on this same instance, because
            // only that leaves m_principal and m_credential set.
            assert (m_action == Action.EndSession);
            endSession();
        }
    }

    //
    //  Method to do the actual authentication
    public void authenticate() {
        //
        //  Create this guy, in this transaction
        m_principal = new Principal();
        m_principal.name = m_username;

        //
        //  TODO: future releases should use binary credentials
        //  ASK: is there some better way to handle this initialization
        //  for principals?
        m_credential = m_principal.addTextCredential(m_password);

        Boolean ok = true;

        //
        //  Attempt the actual authentication
        try {
            m_logger.fine("authenticating user ["+m_username+"] ...");
            m_principal.authenticate();
        } catch (AuthenticationFailure ex) {
            m_logger.warning("authentication failure: "+ex.getMessage());
            ok = false;
        } catch (ExpiredCredential ex) {
            m_logger.warning("expired credential!: "+ex.getMessage());
            ok = false;
        } catch (CredentialRequired ex) {
            m_logger.warning("credential required: "+ex.getMessage());
            ok = false;
        }

        // On failure the principal and credential are deleted before the throw. A failed
        // authenticate() therefore leaves both fields null, and endSession() must not follow it.
        if (!ok) {
            //
            //  Cleanup the principal and credential
            cleanup();

            //
            //  Then throw the exception
            m_logger.warning("authentication of ["+m_username+"] failed!");

            //
            //  ??? do we throw any details of the KSSL exceptions here?
            SecurityException ex;
            // The thrown message carries only the user name; the KSSL exception detail goes only
            // to the log.
            ex = new SecurityException("ERROR: authentication of ["+m_username+"] failed.");
            throw ex;
        }

        //
        //  Else, authentiation succeeded!
        m_logger.fine("INFO: authenticated user ["+m_username+"] ok.");

        //
        //  All done.
    }

    //
    //  Method to endSession the current session, if in progress
    public void endSession() {
        assert(null != m_principal);
        assert(null != m_credential);

        try {
            // NotAuthenticated is logged and swallowed, so cleanup() still deletes the objects.
            m_principal.endSession();
        } catch (NotAuthenticated ex) {
            m_logger.warning("endSession() call for ["+
                m_username+"] has no authenticated session: "+ex.getMessage());
        }

        //
        //  All done - clean up (no trace of us at this point)
        cleanup();
    }

    //
    //  Cleanup ...
    private void cleanup() {
        assert(null != m_principal);
        assert(null != m_credential);

        // Both managed objects are deleted and the references nulled. A second cleanup() on the
        // same instance then fails the asserts above.
        ManagedObject.delete(m_principal);
        ManagedObject.delete(m_credential);

        m_principal = null;
        m_credential = null;
    }
}
