/*
 * Treats JMX credentials as a String array of name then password, rejects a null or short array or
 * an empty name with SecurityException, and executes a KSSLAuthenticator on the pair. It then
 * builds a Subject holding a JMXPrincipal for the name and the password as a public credential,
 * and executes the same authenticator again with EndSession before returning it.
 */
package com.lanbeto.platform.management;

import java.util.logging.Logger;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

class Authenticator implements JMXAuthenticator {

    @Override
    public Subject authenticate(Object credentials)
    {
        // Credentials that are not a String array make this cast throw ClassCastException.
        String [] creds = (String[])credentials;
        
        // A one-element array such as {"admin"} fails here before creds[1] is read.
        if (creds == null || creds.length < 2)
        {
            Logger.getLogger("").finest("authenticate(): no credentials!");
            SecurityException ex = new SecurityException("Authentication requires credentials.");
            throw ex;
            
        }
        String name = creds[0];
        String pass = creds[1];
        if (name == null || name.equals(""))
        {
            Logger.getLogger("").finest("authenticate(): no username!");
            SecurityException ex = new SecurityException("Authentication requires a user name.");
            throw ex;
        }
        KSSLAuthenticator authenticator = new KSSLAuthenticator(name, pass);
        authenticator.execute();
                        
        Subject client = new Subject();
        client.getPrincipals().add(new JMXPrincipal(name));
        client.getPublicCredentials().add(pass);
      
        // end the KSSL authentication session
        authenticator.setAction(KSSLAuthenticator.Action.EndSession);
        authenticator.execute();
        return client;
    }

}
