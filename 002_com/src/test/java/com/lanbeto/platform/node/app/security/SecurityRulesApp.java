package com.lanbeto.platform.node.app.security;

import java.security.MessageDigest;
import java.util.Arrays;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.security.kssl.Context;
import com.lanbeto.platform.security.kssl.Credential;
import com.lanbeto.platform.security.kssl.KSSLAuthenticationSource;
import com.lanbeto.platform.security.kssl.Principal;
import com.lanbeto.unclassified.ldapauth.Authenticator;

/**
 * N23 rules: failures, sessions, credential hash, reset, rollback, and authentication sources
 * asked before the user table. One line per case.
 */
public class SecurityRulesApp
{
    static Principal s_principal;

    public static void main(String[] args)
    {
        step(() -> login("test", "wrong"));
        step(() -> login("nobody", "test"));
        step(() -> new Principal().authenticate());
        step(() ->
        {
            Principal p = login("test", "test");
            p.endSession();
            p.endSession();
        });
        step(() ->
        {
            Credential c = new Principal().addTextCredential("test");
            System.out.println("hash " + c.type + " " + c.getCredentialHash("SHA-256").equals(
                String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(
                    "test".getBytes("UTF-8"))))));
        });
        step(() ->
        {
            Principal p = new Principal();
            p.name = "test";
            Credential old = p.addTextCredential("wrong");
            Credential fresh = new Credential();
            fresh.setCredentialData("test");
            p.resetCredential(old, fresh);
            p.authenticate();
            System.out.println("reset " + p.isAuthenticated());
            p.resetCredential(old, fresh);
        });
        step(() ->
        {
            s_principal = new Principal();
            s_principal.name = "test";
            s_principal.addTextCredential("test");
        });
        new Transaction()
        {
            @Override
            protected void run() throws Rollback
            {
                try
                {
                    s_principal.authenticate();
                }
                catch (Exception e)
                {
                    System.out.println(e);
                }
                throw new Rollback();
            }
        }.execute();
        step(() -> System.out.println("rolled back " + s_principal.isAuthenticated()));

        // sources, in creation order, before the table
        step(() ->
        {
            new Authenticator("ldap:directory");
            new Gate("gate:app");
        });
        step(() -> names(login("guest", "door")));
        step(() -> names(login("test", "test")));
        step(() -> login("guest", "test"));
        step(() -> new KSSLAuthenticationSource("local:users"));
        step(() -> names(login("test", "test")));
    }

    interface Step
    {
        void run() throws Exception;
    }

    /** The step in a transaction of its own; an exception it throws is printed. */
    static void step(Step step)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                try
                {
                    step.run();
                }
                catch (Exception e)
                {
                    System.out.println(e);
                }
            }
        }.execute();
    }

    static Principal login(String user, String password) throws Exception
    {
        Principal p = new Principal();
        p.name = user;
        p.addTextCredential(password);
        p.authenticate();
        return p;
    }

    static void names(Principal p)
    {
        OutParameter<String[]> names = new OutParameter<String[]>();
        new Context().getPrincipals(names);
        System.out.println(p.name + " " + Arrays.toString(names.getValue()));
    }
}
