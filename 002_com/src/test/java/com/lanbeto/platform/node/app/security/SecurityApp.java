/*
 * All work happens in the run body of one Transaction named "login", which execute starts. The
 * arguments become the Principal's name and text credential. Authenticate, the principal lookup
 * through Context and the access check all run in one try, so an exception from any of them is
 * printed and skips the steps after it.
 */
package com.lanbeto.platform.node.app.security;

import java.util.Arrays;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.security.kssl.AccessControlManager;
import com.lanbeto.platform.security.kssl.Const;
import com.lanbeto.platform.security.kssl.Context;
import com.lanbeto.platform.security.kssl.Principal;

/**
 * Logs a user in with a password (args: user password), shows the thread's principal names
 * and access, then ends the session.
 */
public class SecurityApp
{
    public static void main(String[] args)
    {
        new Transaction("login")
        {
            @Override
            protected void run()
            {
                Principal p = new Principal();
                // Needs two arguments, and these reads sit outside the try, so a missing argument
                // is not caught here.
                p.name = args[0];
                p.addTextCredential(args[1]);
                try
                {
                    p.authenticate();
                    OutParameter<String[]> names = new OutParameter<String[]>();
                    // getPrincipals writes into names, so getValue is read only afterwards.
                    new Context().getPrincipals(names);
                    System.out.println("authenticated " + p.isAuthenticated() + " " + Arrays.toString(names.getValue())
                                       + " access " + new AccessControlManager().accessEnabled("app", Const.PermRead()));
                    p.endSession();
                    System.out.println("ended " + p.isAuthenticated());
                }
                catch (Exception e)
                {
                    System.out.println(e);
                }
            }
        }.execute();
    }
}
