package com.lanbeto.platform.management;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Presents a single configured client alias from a JCEKS keystore; server-side choices go to the
 * factory's key manager.
 */
class KeyManager extends X509ExtendedKeyManager {
    private X509ExtendedKeyManager m_mgr;
    private String m_clientAlias;
    private KeyStore m_keyStore;
    private String m_password;
    private final Output m_output;

    KeyManager(Output output) {
        m_output = output;
    }

    /**
     * Must run before any other method, since they read the fields set here. The alias and
     * password are stored only after the keystore checks.
     */
    void initialize(String keyStore, String password, String clientAlias) {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");

            // Read in the client keystore and initialize
            m_keyStore = loadKeyStore(m_output, keyStore, false, password);
            if (!m_keyStore.containsAlias(clientAlias)) {
                m_output.fail("User keystore [" + keyStore + "] does not contain " +
                              "alias [" + clientAlias + "] !");
            }

            // Verify the keystore contains a certificate with the specified alias
            Certificate cert = m_keyStore.getCertificate(clientAlias);
            if (cert == null) {
               m_output.fail("User keystore [" + keyStore + "] does not certificate " +
                              "for alias [" + clientAlias + "] !");
            }
            // The one password unlocks both the keystore and its key entries.
            factory.init(m_keyStore, password.toCharArray());
            javax.net.ssl.KeyManager mgrs[] = factory.getKeyManagers();

            // The helpers in KeyManager are leveraging whatever particular type real
            // KeyManager.getKeyManagers() returns here.
            assert (mgrs.length == 1) : mgrs.length;
            // The cast relies on SunX509 returning an X509ExtendedKeyManager.
            m_mgr = (X509ExtendedKeyManager) mgrs[0];
            assert (m_mgr != null);
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException ex) {
            m_output.fail("Failed to initialize KeyManager with keystore [" +
                          keyStore + "] : " + ex);
        }

        m_clientAlias = clientAlias;
         m_password = password;
     }

     /**
      * The requested key types and issuers do not affect the choice.
      */
     @Override
     public String chooseClientAlias(String[] keyType,
                                     Principal[] issuers,
                                     Socket socket) {
         // The client should have configured a single trusted identity
         // to be used for connections.
         return m_clientAlias;
     }

     @Override
     public String[] getClientAliases(String keyType,
                                      Principal[] issuers) {
         // Always a one-element array holding the configured alias.
         String ret[] = { m_clientAlias };
         return ret;
     }

     @Override
     public X509Certificate[]  getCertificateChain(String alias) {
        assert (m_mgr != null);
        try {
            // The chain holds only the alias's own certificate, with no intermediates.
            X509Certificate[] ret = new  X509Certificate[1];
            // A certificate that is not X.509 throws ClassCastException here, which the catch
            // below reports.
            ret[0] = (X509Certificate)m_keyStore.getCertificate(alias);
            return ret;
        } catch (Exception ex) {
            m_output.fail("Failed load client credential: " + ex);
        }

        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            // The key comes from the requested alias, matching getCertificateChain.
            Key key = m_keyStore.getKey(alias, m_password.toCharArray());
            return (PrivateKey) key;
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            m_output.fail("Failed load private key: " + ex);
        }

        return null;
    }

     // Simply relay the remaining KeyManager interfaces to the real KeyManager.
     // We don't care what interfaces are being used, simply relay onward so the
     // real class is using its own helper methods, etc. without worrying about
     // internal usage of a given KeyManager.

    @Override
    public String chooseEngineClientAlias(String[] keyType,
                                          Principal[] issuers,
                                          SSLEngine engine) {
        return m_mgr.chooseEngineClientAlias(keyType, issuers, engine);
    }

    @Override
    public String chooseEngineServerAlias(String keyType,
                                          Principal[] issuers,
                                          SSLEngine engine) {
        return  m_mgr.chooseEngineServerAlias(keyType, issuers, engine);
    }

    @Override
    public String chooseServerAlias(String keyType,
                                    Principal[] issuers,
                                    Socket socket) {
        return m_mgr.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String[] getServerAliases(String keyType,
                                     Principal[] issuers) {
        return m_mgr.getServerAliases(keyType, issuers);
    }

    /**
     * Helper to load a keystore
     * @param output the output handler used to report failures
     * @param name store name
     * @param isResource resource or file
     * @param password the password to protect the keystore
     * @return a new key store
     */
    static KeyStore loadKeyStore(Output output,
                                 String name,
                                 boolean isResource,
                                 String password) {
        KeyStore ks = null;
        InputStream is = null;
        try {
            if (isResource) {
                ClassLoader cl = KeyManager.class.getClassLoader();
                assert (cl != null);
                is = cl.getResourceAsStream(name);
            } else {
                is = new FileInputStream(new File(name));
            }

            // Only JCEKS stores from the SunJCE provider are accepted here.
            ks = KeyStore.getInstance("JCEKS", "SunJCE");
            char pw[] = null;
            // A null password loads the keystore without checking its integrity.
            if (password != null) {
                pw = password.toCharArray();
            }
            ks.load(is, pw);
        } catch (KeyStoreException | NoSuchProviderException ex) {
            output.fail("Failed to initialize key store", ex);
        } catch (FileNotFoundException ex) {
            output.fail("Failed to open client credential keystore", ex);
        } catch (IOException | NoSuchAlgorithmException ex) {
            output.fail("Failed to load keystore", ex);
        } catch (CertificateException ex) {
            output.fail("Failed to load client certificate", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }

        return ks;
    }
}
