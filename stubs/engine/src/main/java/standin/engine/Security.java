// Stand-in for the native engine: kssl security (principals, credentials, the user table,
// authentication sources, access control) and kssl.crypto (the OpenSSL service and its contexts,
// backed by the JDK's MessageDigest, Mac and javax.crypto; binary output is hex).
// The user table is a properties file, user=<hex SHA-256 of the password> (what
// Credential.getCredentialHash("SHA-256") gives), named by -Dstandin.users, by default
// stubs/engine/users.properties. The access table, named by -Dstandin.access, is a properties file
// resource=<principals allowed, comma-separated, as Context.getPrincipals names them>; without it
// every principal has every access.
package standin.engine;

import static standin.engine.Dispatcher.on;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class Security
{
    private static final String KSSL = "com.lanbeto.platform.security.kssl.";
    private static final String CRYPTO = KSSL + "crypto.";

    // the engine's own state of an object, kept in slots no field uses (undone on abort like fields)
    private static final long DATA = -1;
    private static final long CREDENTIALS = -2;
    private static final long SESSION = -3;
    private static final long ALGORITHM = -4;
    private static final long KEY = -5;
    private static final long IV = -6;

    /** The names authenticated on each thread: one principal context per thread. */
    private static final Map<Thread, String[]> SESSIONS = new ConcurrentHashMap<>();

    private Security()
    {
    }

    static void register()
    {
        // ---- credentials ----
        on("security/kssl/Credential", "setCredentialData", (s, a) -> put(s, DATA, a[0]));
        on("security/kssl/Credential", "getCredentialData", (s, a) -> Store.get(Store.refOf(s), DATA));
        on("security/kssl/Credential", "isCredentialEmpty", (s, a) -> data(Store.refOf(s)) == null);
        on("security/kssl/Credential", "getCredentialHash", (s, a) ->
        {
            String d = data(Store.refOf(s));
            return d == null ? null : hex(MessageDigest.getInstance((String) a[0]).digest(utf8(d)));
        });

        // ---- principals ----
        on("security/kssl/Principal", "addCredential", (s, a) -> put(s, CREDENTIALS, with(credentials(s), a[0])));
        on("security/kssl/Principal", "addTextCredential", (s, a) ->
        {
            Object c = create(KSSL + "Credential");
            byte[] ref = Store.refOf(c);
            Class<?> mech = Config.cls(KSSL + "SecMechanismType");
            Store.set(ref, slot(ref, "type"), mech.getEnumConstants()[0]);
            Store.set(ref, DATA, a[0]);
            put(s, CREDENTIALS, with(credentials(s), c));
            return c;
        });
        on("security/kssl/Principal", "removeCredential", (s, a) ->
            put(s, CREDENTIALS, without(credentials(s), Store.refOf(a[0]))));
        on("security/kssl/Principal", "clearCredentials", (s, a) -> put(s, CREDENTIALS, new byte[0][]));
        on("security/kssl/Principal", "resetCredential", (s, a) ->
        {
            byte[][] held = credentials(s);
            byte[][] rest = without(held, Store.refOf(a[0]));
            if (rest.length == held.length)
            {
                throw error("AuthenticationFailure", "the credential to reset is not the principal's");
            }
            return put(s, CREDENTIALS, with(rest, a[1]));
        });
        on("security/kssl/Principal", "isAuthenticated", (s, a) -> Store.get(Store.refOf(s), SESSION) != null);
        on("security/kssl/Principal", "authenticate", (s, a) ->
        {
            String[] names = authenticate(s);
            put(s, SESSION, names);
            SESSIONS.put(Thread.currentThread(), names);
            return null;
        });
        on("security/kssl/Principal", "endSession", (s, a) ->
        {
            String[] names = (String[]) Store.get(Store.refOf(s), SESSION);
            if (names == null)
            {
                throw error("NotAuthenticated", "principal " + name(s) + " has no session");
            }
            put(s, SESSION, null);
            SESSIONS.remove(Thread.currentThread());
            return null;
        });
        on("security/kssl/Context", "getPrincipals", (s, a) ->
        {
            String[] names = SESSIONS.get(Thread.currentThread());
            return set(a[0], names == null ? new String[0] : names.clone());
        });

        // ---- authentication sources, access control ----
        on("security/kssl/KSSLAuthenticationSource", "authenticate", (s, a) ->
            new String[] {scheme(s) + checkTable((String) a[0], (String) a[1])});
        Dispatcher.onClass("com/lanbeto/unclassified/ldapauth/Authenticator", "authenticate", (s, a) ->
            new String[] {scheme(s) + ldap((String) a[0], (String) a[1])});
        on("security/kssl/AccessControlManager", "accessEnabled", (s, a) -> allowed((String) a[0]));
        on("switchadmin/JavaCommand", "checkAccess", (s, a) -> allowed((String) a[0]));
        on("switchadmin/JavaCommandFactory", "hasAccessControl", (s, a) ->
        {
            Properties t = access();
            return t == null || t.containsKey(((String) a[1]).isEmpty() ? a[0] : a[0] + "." + a[1]);
        });
        String[] perms = {"PermNone", "PermRead", "PermWrite", "PermExecute", "PermCreate", "PermDestroy",
                          "PermSelect", "PermRelate"};
        for (int i = 0; i < perms.length; i++)
        {
            int bit = i == 0 ? 0 : 1 << (i - 1);
            on("security/kssl/Const", perms[i], (s, a) -> bit);
        }
        on("security/kssl/Const", "PermAccessAll", (s, a) -> 0x1f);
        on("security/kssl/Const", "PermAll", (s, a) -> 0x7f);

        // ---- crypto ----
        String[][] names = {{"OpenSSLServiceName", "OpenSSL"}, {"DESCipher", "DES"}, {"BlowFishCipher", "Blowfish"},
                            {"CipherModeProperty", "CipherMode"}, {"MD5MessageDigest", "MD5"},
                            {"SHA1MessageDigest", "SHA1"}, {"SymmetricKeyLabel", "SymmetricKey"},
                            {"PublicKeyLabel", "PublicKey"}, {"PrivateKeyLabel", "PrivateKey"},
                            {"InitializationVectorLabel", "InitializationVector"}};
        for (String[] n : names)
        {
            on("security/kssl/crypto/Const", n[0], (s, a) -> n[1]);
        }
        on("security/kssl/crypto/OpenSSLService", "getSupportedCiphers", (s, a) -> set(a[0], new String[] {"DES", "Blowfish"}));
        on("security/kssl/crypto/OpenSSLService", "getState", (s, a) ->
            set(a[0], java.lang.reflect.Array.newInstance(Config.cls(KSSL + "Property"), 0)));
        on("security/kssl/crypto/OpenSSLService", "createCipherContext", (s, a) ->
            set(a[0], create(context("CipherContext"))));
        on("security/kssl/crypto/OpenSSLService", "createMessageDigestContext", (s, a) ->
            set(a[0], create(context("MessageDigestContext"))));
        on("security/kssl/crypto/OpenSSLService", "deleteCipherContext deleteMessageDigestContext", (s, a) ->
        {
            Object c = Config.getOut(a[0]);
            if (c != null)
            {
                Store.delete(Store.refOf(c));
            }
            return set(a[0], null);
        });

        on("security/kssl/crypto/OpenSSLMessageDigestContext", "initialize", (s, a) ->
        {
            String jca = "MD5".equals(a[0]) ? "MD5" : "SHA1".equals(a[0]) ? "SHA-1" : null;
            if (jca == null)
            {
                throw error("OperationError", "unsupported message digest: " + a[0]);
            }
            return put(s, ALGORITHM, jca);
        });
        on("security/kssl/crypto/OpenSSLMessageDigestContext", "getMessageDigest", (s, a) ->
            set(a[1], hex(MessageDigest.getInstance(algorithm(s)).digest(utf8((String) a[0])))));
        on("security/kssl/crypto/OpenSSLMessageDigestContext", "getMessageAuthenticationCode", (s, a) ->
        {
            String mac = "Hmac" + algorithm(s).replace("-", "");
            Mac m = Mac.getInstance(mac);
            m.init(new SecretKeySpec(utf8((String) a[0]), mac));
            return set(a[2], hex(m.doFinal(utf8((String) a[1]))));
        });

        on("security/kssl/crypto/OpenSSLCipherContext", "initialize", (s, a) ->
        {
            if (!"DES".equals(a[0]) && !"Blowfish".equals(a[0]))
            {
                throw error("OperationError", "unsupported cipher: " + a[0]);
            }
            return put(s, ALGORITHM, a[0]);
        });
        on("security/kssl/crypto/OpenSSLCipherContext", "setKeyData", (s, a) ->
        {
            if ("SymmetricKey".equals(a[0]) || "InitializationVector".equals(a[0]))
            {
                return put(s, "SymmetricKey".equals(a[0]) ? KEY : IV, a[1]);
            }
            throw error("OperationError", "unsupported key for a symmetric cipher: " + a[0]);
        });
        on("security/kssl/crypto/OpenSSLCipherContext", "encrypt", (s, a) ->
            set(a[2], hex(cipher(s, Cipher.ENCRYPT_MODE).doFinal(utf8((String) a[0])))));
        on("security/kssl/crypto/OpenSSLCipherContext", "decrypt", (s, a) ->
        {
            Cipher c = cipher(s, Cipher.DECRYPT_MODE);
            byte[] plain;
            try
            {
                plain = c.doFinal(unhex((String) a[0]));
            }
            catch (java.security.GeneralSecurityException | IllegalArgumentException e)
            {
                throw error("OperationError", "cannot decrypt: " + e.getMessage());
            }
            return set(a[2], new String(plain, StandardCharsets.UTF_8));
        });
    }

    /** At node start: the OpenSSL service, named as crypto Const names it. */
    static void start()
    {
        try
        {
            Store.begin("start crypto service", Store.SERIALIZABLE);
            Object service = create(CRYPTO + "OpenSSLService");
            byte[] ref = Store.refOf(service);
            Store.set(ref, slot(ref, "name"), "OpenSSL");
            Keys.index(Store.obj(ref), false);
            Store.prepare();
            Store.commit();
        }
        catch (Throwable t)
        {
            System.err.print("[node ERROR] crypto service not created: ");
            t.printStackTrace();
            try
            {
                Store.abort();
            }
            catch (Throwable e)
            {
                // nothing more to undo
            }
        }
    }

    // ---- authentication ----

    /** Sources first, in creation order; then the user table. The names authenticated. */
    private static String[] authenticate(Object principal) throws Throwable
    {
        String user = name(principal);
        String data = null;
        for (byte[] c : credentials(principal))
        {
            data = data == null && !Store.isEmpty(c) ? data(c) : data;
        }
        if (data == null)
        {
            throw error("CredentialRequired", "principal " + user + " has no credential");
        }
        for (Store.Obj o : Store.extent(KSSL + "AuthenticationSource"))
        {
            Object source = Store.handle(o);
            try
            {
                String[] names = (String[]) Reflect.method(source.getClass(), "authenticate", String.class, String.class)
                    .invoke(source, user, data);
                if (names != null && names.length > 0)
                {
                    return names;
                }
            }
            catch (InvocationTargetException e)
            {
                String n = e.getCause().getClass().getName();
                if (!n.equals(KSSL + "AuthenticationFailure") && !n.equals(KSSL + "AuthenticationNotAvailable"))
                {
                    throw e.getCause();
                }
            }
        }
        try
        {
            return new String[] {"kssl:" + checkTable(user, data)};
        }
        catch (Exception e)
        {
            // Principal.authenticate declares no AuthenticationNotAvailable: a missing table fails it
            throw e.getClass().getSimpleName().equals("AuthenticationNotAvailable")
                ? error("AuthenticationFailure", e.getMessage()) : e;
        }
    }

    /** The user if the table holds the hash of the password: else AuthenticationFailure. */
    private static String checkTable(String user, String password) throws Throwable
    {
        String hash = users().getProperty(String.valueOf(user));
        if (hash == null)
        {
            throw error("AuthenticationFailure", "unknown user " + user);
        }
        if (password == null || !hash.trim().equalsIgnoreCase(hex(MessageDigest.getInstance("SHA-256").digest(utf8(password)))))
        {
            throw error("AuthenticationFailure", "wrong password for user " + user);
        }
        return user;
    }

    static Properties users() throws Throwable
    {
        String file = System.getProperty("standin.users");
        File f = file != null ? new File(file)
            : new File(new File(Security.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile().getParentFile(), "users.properties");
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f))
        {
            p.load(in);
        }
        catch (IOException e)
        {
            throw error("AuthenticationNotAvailable", "no user table: " + e.getMessage());
        }
        return p;
    }

    /** The access table of -Dstandin.access; null without that property. */
    private static Properties access() throws IOException
    {
        String file = System.getProperty("standin.access");
        if (file == null)
        {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            p.load(in);
        }
        return p;
    }

    /** Whether the table lists a principal of the thread's session for the resource (yes without a table). */
    private static boolean allowed(String resource) throws IOException
    {
        Properties t = access();
        if (t == null)
        {
            return true;
        }
        String[] names = SESSIONS.get(Thread.currentThread());
        List<String> allowed = List.of(t.getProperty(resource, "").split("\\s*,\\s*"));
        for (String n : names == null ? new String[0] : names)
        {
            if (allowed.contains(n))
            {
                return true;
            }
        }
        return false;
    }

    /** The first name authenticated on the thread's session, or null. */
    static String principal()
    {
        String[] names = SESSIONS.get(Thread.currentThread());
        return names == null ? null : names[0];
    }

    /** Binds the thread to a user of the table without a password (the unit-test framework's test user). */
    static boolean bind(String user) throws Throwable
    {
        if (users().getProperty(user) == null)
        {
            return false;
        }
        SESSIONS.put(Thread.currentThread(), new String[] {"kssl:" + user});
        return true;
    }

    /** A simple bind to the LDAP server of -Dstandin.ldap.url as -Dstandin.ldap.dn (default uid={0}). */
    private static String ldap(String user, String password) throws Throwable
    {
        String url = System.getProperty("standin.ldap.url");
        if (url == null)
        {
            throw error("AuthenticationNotAvailable", "no LDAP server configured (standin.ldap.url)");
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, MessageFormat.format(System.getProperty("standin.ldap.dn", "uid={0}"), user));
        env.put(Context.SECURITY_CREDENTIALS, String.valueOf(password));
        try
        {
            new InitialDirContext(env).close();
        }
        catch (AuthenticationException e)
        {
            throw error("AuthenticationFailure", "LDAP: " + e.getMessage());
        }
        catch (NamingException e)
        {
            throw error("AuthenticationNotAvailable", "LDAP server " + url + ": " + e);
        }
        return user;
    }

    /** "scheme:" from a source's scheme prefixed name. */
    private static String scheme(Object source)
    {
        String n = String.valueOf(Store.get(Store.refOf(source), slot(Store.refOf(source), "name")));
        return n.split(":", 2)[0] + ":";
    }

    // ---- crypto contexts ----

    private static String algorithm(Object context) throws Throwable
    {
        String alg = (String) Store.get(Store.refOf(context), ALGORITHM);
        if (alg == null)
        {
            throw error("OperationError", "context not initialized");
        }
        return alg;
    }

    private static Cipher cipher(Object context, int mode) throws Throwable
    {
        byte[] ref = Store.refOf(context);
        String alg = algorithm(context);
        String key = (String) Store.get(ref, KEY);
        String iv = (String) Store.get(ref, IV);
        if (key == null)
        {
            throw error("OperationError", "no key data set");
        }
        try
        {
            Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/PKCS5Padding" : "/CBC/PKCS5Padding"));
            if (iv == null)
            {
                c.init(mode, new SecretKeySpec(utf8(key), alg));
            }
            else
            {
                c.init(mode, new SecretKeySpec(utf8(key), alg), new IvParameterSpec(utf8(iv)));
            }
            return c;
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw error("OperationError", e.getMessage());
        }
    }

    /**
     * The concrete context class of the OpenSSL service (the Java side has only the abstract one):
     * generated once, with native methods the agent routes here, and loaded by the platform loader.
     */
    private static synchronized String context(String base) throws Throwable
    {
        String name = CRYPTO + "OpenSSL" + base;
        String internal = name.replace('.', '/');
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        try
        {
            Class.forName(name, false, sys);
            return name;
        }
        catch (ClassNotFoundException e)
        {
            // not generated yet
        }
        ClassWriter w = new ClassWriter(0);
        w.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, internal, null,
                (CRYPTO + base).replace('.', '/'), null);
        MethodVisitor init = w.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, (CRYPTO + base).replace('.', '/'), "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(1, 1);
        init.visitEnd();
        for (java.lang.reflect.Method m : Class.forName(CRYPTO + base, false, sys).getDeclaredMethods())
        {
            if (java.lang.reflect.Modifier.isAbstract(m.getModifiers()))
            {
                String[] exceptions = new String[m.getExceptionTypes().length];
                for (int i = 0; i < exceptions.length; i++)
                {
                    exceptions[i] = m.getExceptionTypes()[i].getName().replace('.', '/');
                }
                w.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_NATIVE, m.getName(),
                              org.objectweb.asm.Type.getMethodDescriptor(m), null, exceptions).visitEnd();
            }
        }
        w.visitEnd();
        // beside the engine jar, so node runs share one copy (written whole, then moved in place)
        Path dir = new File(Security.class.getProtectionDomain().getCodeSource().getLocation().toURI())
            .toPath().resolveSibling("contexts");
        Path file = dir.resolve(internal + ".class");
        Files.createDirectories(file.getParent());
        Path part = Files.createTempFile(file.getParent(), "part", ".tmp");
        Files.write(part, w.toByteArray());
        Files.move(part, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                   java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        sys.getClass().getMethod("addToClasspath", String.class).invoke(sys, dir.toString());
        return name;
    }

    // ---- helpers ----

    /** A new managed object of the class, made in the caller's transaction by its no-argument constructor. */
    private static Object create(String className) throws Throwable
    {
        Constructor<?> c = Config.cls(className).getDeclaredConstructor();
        c.setAccessible(true);
        try
        {
            return c.newInstance();
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }

    static Throwable error(String simpleName, String message) throws Throwable
    {
        Throwable t = (Throwable) Config.cls(KSSL + simpleName).getConstructor(String.class).newInstance(message);
        Boot.set(t, "msg", message);
        return t;
    }

    private static Object put(Object self, long slot, Object value) throws InterruptedException
    {
        Store.set(Store.refOf(self), slot, value);
        return null;
    }

    private static Object set(Object parameter, Object value) throws ReflectiveOperationException
    {
        Config.setOut(parameter, value);
        return null;
    }

    private static long slot(byte[] ref, String field)
    {
        return Boot.TYPES.get(Store.obj(ref).type).slots.indexOf(field);
    }

    private static String name(Object principal)
    {
        byte[] ref = Store.refOf(principal);
        return (String) Store.get(ref, slot(ref, "name"));
    }

    /** The credential's data, null when empty. */
    private static String data(byte[] credential)
    {
        String d = (String) Store.get(credential, DATA);
        return d == null || d.isEmpty() ? null : d;
    }

    private static byte[][] credentials(Object principal)
    {
        byte[][] c = (byte[][]) Store.get(Store.refOf(principal), CREDENTIALS);
        return c == null ? new byte[0][] : c;
    }

    private static byte[][] with(byte[][] list, Object credential)
    {
        List<byte[]> l = new ArrayList<>(List.of(list));
        l.add(Store.refOf(credential));
        return l.toArray(new byte[0][]);
    }

    private static byte[][] without(byte[][] list, byte[] credential)
    {
        List<byte[]> l = new ArrayList<>();
        for (byte[] c : list)
        {
            if (Store.oid(c) != Store.oid(credential))
            {
                l.add(c);
            }
        }
        return l.toArray(new byte[0][]);
    }

    private static byte[] utf8(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
        {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static byte[] unhex(String s)
    {
        if (s.length() % 2 != 0)
        {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
