package com.lanbeto.platform.node.app.security;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.security.kssl.Property;
import com.lanbeto.platform.security.kssl.crypto.CipherContext;
import com.lanbeto.platform.security.kssl.crypto.Const;
import com.lanbeto.platform.security.kssl.crypto.MessageDigestContext;
import com.lanbeto.platform.security.kssl.crypto.Service;

/**
 * N24: the node's crypto service digests, encrypts and decrypts (args: text).
 */
public class CryptoApp
{
    public static void main(String[] args)
    {
        new Transaction()
        {
            @Override
            protected void run()
            {
                try
                {
                    crypto(args[0]);
                }
                catch (Exception e)
                {
                    System.out.println(e);
                }
            }
        }.execute();
    }

    static void crypto(String text) throws Exception
    {
        Service service = ManagedObject.extent(Service.class).iterator().next();
        OutParameter<String[]> ciphers = new OutParameter<String[]>();
        service.getSupportedCiphers(ciphers);
        System.out.println(service.name + " " + String.join(" ", ciphers.getValue()));

        OutParameter<MessageDigestContext> md = new OutParameter<MessageDigestContext>();
        service.createMessageDigestContext(md);
        OutParameter<String> out = new OutParameter<String>();
        md.getValue().initialize(Const.MD5MessageDigest(), new Property[0]);
        md.getValue().getMessageDigest(text, out);
        System.out.println(out.getValue());
        service.deleteMessageDigestContext(new InOutParameter<MessageDigestContext>(md.getValue()));

        OutParameter<CipherContext> cc = new OutParameter<CipherContext>();
        service.createCipherContext(cc);
        CipherContext cipher = cc.getValue();
        cipher.initialize(Const.DESCipher(), new Property[0]);
        cipher.setKeyData(Const.SymmetricKeyLabel(), "8bytekey");
        cipher.encrypt(text, new Property[0], out);
        String secret = out.getValue();
        cipher.decrypt(secret, new Property[0], out);
        System.out.println(secret + " " + out.getValue());
    }
}
