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
 * N24: the node's crypto service, found by its name, digests, signs, encrypts and decrypts (args:
 * text); "rules" adds the error paths, one line each.
 */
public class CryptoApp
{
    public static void main(String[] args)
    {
        SecurityRulesApp.step(() ->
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
            for (String digest : new String[] {Const.MD5MessageDigest(), Const.SHA1MessageDigest()})
            {
                md.getValue().initialize(digest, new Property[0]);
                md.getValue().getMessageDigest(args[0], out);
                System.out.print(out.getValue() + " ");
                md.getValue().getMessageAuthenticationCode("Jefe", "what do ya want for nothing?", out);
                System.out.println(out.getValue());
            }
            service.deleteMessageDigestContext(new InOutParameter<MessageDigestContext>(md.getValue()));

            OutParameter<CipherContext> cc = new OutParameter<CipherContext>();
            service.createCipherContext(cc);
            CipherContext cipher = cc.getValue();
            cipher.initialize(Const.DESCipher(), new Property[0]);
            cipher.setKeyData(Const.SymmetricKeyLabel(), "8bytekey");
            cipher.encrypt(args[0], new Property[0], out);
            String secret = out.getValue();
            cipher.decrypt(secret, new Property[0], out);
            System.out.println(secret + " " + out.getValue());
            if (args.length > 1)
            {
                rules(service, cipher, secret);
            }
        });
    }

    static void rules(Service service, CipherContext cipher, String secret) throws Exception
    {
        OutParameter<String> out = new OutParameter<String>();
        cipher.setKeyData(Const.InitializationVectorLabel(), "12345678");
        cipher.encrypt("abc", new Property[0], out);
        String chained = out.getValue();
        cipher.decrypt(chained, new Property[0], out);
        System.out.println("iv " + !chained.equals(secret) + " " + out.getValue());
        SecurityRulesApp.step(() -> cipher.setKeyData(Const.PublicKeyLabel(), "x"));
        SecurityRulesApp.step(() ->
        {
            cipher.setKeyData(Const.SymmetricKeyLabel(), "otherkey");
            cipher.decrypt(secret, new Property[0], out);
        });
        SecurityRulesApp.step(() -> cipher.initialize("Rot13", new Property[0]));
        SecurityRulesApp.step(() ->
        {
            OutParameter<MessageDigestContext> md = new OutParameter<MessageDigestContext>();
            service.createMessageDigestContext(md);
            md.getValue().getMessageDigest("abc", out);
        });
        SecurityRulesApp.step(() ->
        {
            OutParameter<CipherContext> fresh = new OutParameter<CipherContext>();
            service.createCipherContext(fresh);
            fresh.getValue().initialize(Const.BlowFishCipher(), new Property[0]);
            fresh.getValue().encrypt("abc", new Property[0], out);
        });
    }
}
