package com.lanbeto.platform.node.app.security;

import com.lanbeto.platform.security.kssl.AuthenticationFailure;
import com.lanbeto.platform.security.kssl.AuthenticationSource;

/** An application's authentication source: knows the guest only. */
public class Gate extends AuthenticationSource
{
    public Gate(String name)
    {
        super(name);
    }

    @Override
    public String[] authenticate(String user, String data) throws AuthenticationFailure
    {
        if (user.equals("guest") && data.equals("door"))
        {
            return new String[] {"gate:guest"};
        }
        throw new AuthenticationFailure("gate does not know " + user);
    }
}
