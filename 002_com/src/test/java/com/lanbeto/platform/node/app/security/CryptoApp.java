/*
 * Runs the node's crypto service inside one transaction. crypto looks the service up under its
 * PrimaryKey by the OpenSSL service name and prints its supported ciphers. It then prints the MD5
 * digest of the text, and finally the DES ciphertext together with the decrypted result. main
 * prints any exception, including a missing argument, instead of propagating it.
 */
package com.lanbeto.platform.node.app.security;

import com.lanbeto.platform.InOutParameter;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.security.kssl.Property;
import com.lanbeto.platform.security.kssl.crypto.CipherContext;
import com.lanbeto.platform.security.kssl.crypto.Const;
import com.lanbeto.platform.security.kssl.crypto.MessageDigestContext;
import com.lanbeto.platform.security.kssl.crypto.Service;

/**
 * The node's crypto service, found by its name, digests, encrypts and decrypts (args: text).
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
                    // args[0] is read inside the try, so running without arguments prints
                    // ArrayIndexOutOfBoundsException.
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
        KeyQuery<Service> q = new KeyManager<Service>().createKeyQuery(Service.class, "PrimaryKey");
        KeyFieldValueList name = new KeyFieldValueList();
        name.add("name", Const.OpenSSLServiceName());
        q.defineQuery(name);
        Service service = q.getSingleResult(LockMode.READLOCK);
        OutParameter<String[]> ciphers = new OutParameter<String[]>();
        service.getSupportedCiphers(ciphers);
        System.out.println(service.name + " " + String.join(" ", ciphers.getValue()));

        OutParameter<MessageDigestContext> md = new OutParameter<MessageDigestContext>();
        service.createMessageDigestContext(md);
        OutParameter<String> out = new OutParameter<String>();
        // The context is initialized for MD5 with no properties before the digest is taken. It is
        // then deleted through an InOutParameter once the result has been read.
        md.getValue().initialize(Const.MD5MessageDigest(), new Property[0]);
        md.getValue().getMessageDigest(text, out);
        System.out.println(out.getValue());
        service.deleteMessageDigestContext(new InOutParameter<MessageDigestContext>(md.getValue()));

        OutParameter<CipherContext> cc = new OutParameter<CipherContext>();
        service.createCipherContext(cc);
        CipherContext cipher = cc.getValue();
        cipher.initialize(Const.DESCipher(), new Property[0]);
        // The key is eight characters long, matching DES's eight-byte key size.
        cipher.setKeyData(Const.SymmetricKeyLabel(), "8bytekey");
        cipher.encrypt(text, new Property[0], out);
        // out is reused for the decrypt, so the ciphertext must be copied first or it would be
        // overwritten.
        String secret = out.getValue();
        cipher.decrypt(secret, new Property[0], out);
        // For a working cipher, the second value equals the original text.
        System.out.println(secret + " " + out.getValue());
    }
}
