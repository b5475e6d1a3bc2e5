/*
 * Builds a JCA provider whose services are the engine classes in this package, registered from the
 * ENGINES table when the provider is constructed. EngineService creates each engine: one with a
 * TokenManager constructor gets this provider's token manager, and any other is made the default
 * way. The token manager is opened once and cached by getTokenManager, which loads and initializes
 * the module, picks the slot and sizes the session pool from the cloned properties. Static state
 * is shared by all instances: the instance list and counter, the global delegate provider, the
 * global key handler and the software-delegation flag. With CHECK_MECHANISM_SUPPORTED set,
 * registerEngines already opens the token inside the constructor.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * JCA provider for one token of a PKCS#11 module. Configured by properties:
 * <ul>
 * <li>PKCS11_NATIVE_MODULE: path or name of the module library (required)</li>
 * <li>SLOT_ID: the slot of the token; without it the first slot with a token</li>
 * <li>MODULE_INITIALIZATION_PARAMETERS: string passed to C_Initialize (e.g. NSS softokn)</li>
 * <li>MODULE_ALREADY_INITIALIZED: "ignore" (default) to accept a module initialized by someone
 * else, "fail" to report it</li>
 * <li>SESSION_POOL_MAX_SIZE: sessions kept open for reuse (default 16)</li>
 * <li>CHECK_MECHANISM_SUPPORTED: "true" to register only engines the token supports</li>
 * </ul>
 * Provider instances are numbered from 1 in the order of creation; each has its own name
 * ("PKCS11Provider-" + number), so several tokens can be installed at once. The token is opened
 * on first use (getTokenManager).
 */
public class IAIKPkcs11 extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Keys read from the constructor's properties with getProperty, so their values must be
     * strings; only PKCS11_NATIVE_MODULE also accepts another value type, through toString in
     * getModule.
     */
    public static final String PKCS11_NATIVE_MODULE = "PKCS11_NATIVE_MODULE";
    public static final String SLOT_ID = "SLOT_ID";
    public static final String MODULE_INITIALIZATION_PARAMETERS = "MODULE_INITIALIZATION_PARAMETERS";
    public static final String MODULE_ALREADY_INITIALIZED = "MODULE_ALREADY_INITIALIZED";
    public static final String SESSION_POOL_MAX_SIZE = "SESSION_POOL_MAX_SIZE";
    public static final String CHECK_MECHANISM_SUPPORTED = "CHECK_MECHANISM_SUPPORTED";

    /**
     * Joined with the instance number to form each provider's name, e.g. the third instance
     * created is "PKCS11Provider-3".
     */
    public static final String NAME_PREFIX = "PKCS11Provider-";
    public static final double VERSION = 1.0;

    /** Where unexpected exceptions of the engines are printed. */
    public static PrintStream errorStream_ = System.err;

    /**
     * Holds the instances in the order they were added, so getProviderInstance(n) reads index n-1.
     * This class never removes entries, so every constructed instance stays listed and reachable.
     */
    private static final List<IAIKPkcs11> instances_ = new ArrayList<IAIKPkcs11>();
    /**
     * Pre-incremented by nextInstanceNumber, so the first number handed out is 1.
     */
    private static int instanceCounter_;

    /**
     * Global defaults shared by all instances; their setters replace null with a fresh default
     * object, so these fields are never null.
     */
    private static DelegateProvider globalDelegateProvider_ = new DelegateProvider();
    private static KeyHandler globalKeyHandler_ = new DefaultKeyHandler();
    private static boolean enableSoftwareDelegation_ = true;

    /**
     * The engine classes: type, algorithm, class name (relative to this package) and aliases.
     * Classes that are not present are skipped.
     */
    private static final String[][] ENGINES = {
        { "MessageDigest", "MD2", "hashes.Md2" },
        { "MessageDigest", "MD5", "hashes.Md5" },
        { "MessageDigest", "SHA-1", "hashes.Sha1", "SHA", "SHA1" },
        { "MessageDigest", "SHA-256", "hashes.Sha256", "SHA256" },
        { "MessageDigest", "SHA-384", "hashes.Sha384", "SHA384" },
        { "MessageDigest", "SHA-512", "hashes.Sha512", "SHA512" },
        { "MessageDigest", "RIPEMD128", "hashes.RipeMd128", "RipeMd128" },
        { "MessageDigest", "RIPEMD160", "hashes.RipeMd160", "RipeMd160" },
        { "MessageDigest", "FastHash", "hashes.FastHash" },
        { "Cipher", "AES", "ciphers.AesCipher" },
        { "Cipher", "DES", "ciphers.DesCipher" },
        { "Cipher", "DESede", "ciphers.DesEdeCipher", "TripleDES", "3DES" },
        { "Cipher", "IDEA", "ciphers.IdeaCipher" },
        { "Cipher", "RC2", "ciphers.Rc2Cipher" },
        { "Cipher", "RC4", "ciphers.Rc4Cipher", "ARCFOUR" },
        { "Cipher", "RC5", "ciphers.Rc5Cipher" },
        { "Cipher", "CAST", "ciphers.CastCipher" },
        { "Cipher", "CAST3", "ciphers.Cast3Cipher" },
        { "Cipher", "CAST128", "ciphers.Cast128Cipher", "CAST5" },
        { "Mac", "HmacMD2", "macs.Md2HMac" },
        { "Mac", "HmacMD5", "macs.Md5HMac" },
        { "Mac", "HmacSHA1", "macs.Sha1HMac", "HmacSHA" },
        { "Mac", "HmacSHA256", "macs.Sha256HMac" },
        { "Mac", "HmacSHA384", "macs.Sha384HMac" },
        { "Mac", "HmacSHA512", "macs.Sha512HMac" },
        { "Mac", "HmacRIPEMD128", "macs.RipeMd128HMac" },
        { "Mac", "HmacRIPEMD160", "macs.RipeMd160HMac" },
        { "Mac", "MacAES", "macs.AesMac" },
        { "Mac", "MacDES", "macs.DesMac" },
        { "Mac", "MacDESede", "macs.DesEdeMac" },
        { "Mac", "MacIDEA", "macs.IdeaMac" },
        { "Mac", "MacRC2", "macs.Rc2Mac" },
        { "Mac", "MacRC5", "macs.Rc5Mac" },
        { "Mac", "MacCAST", "macs.CastMac" },
        { "Mac", "MacCAST3", "macs.Cast3Mac" },
        { "Mac", "MacCAST128", "macs.Cast128Mac" },
        { "Signature", "RawRSA", "signatures.RsaPkcs1Signature", "RawRSA/PKCS1" },
        { "Signature", "RawRSAX509", "signatures.RsaSignature", "RawRSA/X509" },
        { "Signature", "RawRSAX931", "signatures.RsaX931Signature" },
        { "Signature", "RawRSAIso9796", "signatures.RsaIso9796Signature" },
        { "Signature", "RawRSAPSS", "signatures.RsaPssSignature", "RawRSA/PSS" },
        { "Signature", "SHA1withRSA", "signatures.Sha1RsaPkcs1Signature" },
        { "Signature", "SHA256withRSA", "signatures.Sha256RsaPkcs1Signature" },
        { "Signature", "SHA384withRSA", "signatures.Sha384RsaPkcs1Signature" },
        { "Signature", "SHA512withRSA", "signatures.Sha512RsaPkcs1Signature" },
        { "KeyGenerator", "AES", "keygenerators.AesKeyGenerator" },
        { "KeyGenerator", "DES", "keygenerators.DesKeyGenerator" },
        { "KeyGenerator", "DES2", "keygenerators.Des2KeyGenerator" },
        { "KeyGenerator", "DESede", "keygenerators.DesEdeKeyGenerator", "TripleDES", "3DES" },
        { "KeyGenerator", "IDEA", "keygenerators.IdeaKeyGenerator" },
        { "KeyGenerator", "RC2", "keygenerators.Rc2KeyGenerator" },
        { "KeyGenerator", "RC4", "keygenerators.Rc4KeyGenerator", "ARCFOUR" },
        { "KeyGenerator", "RC5", "keygenerators.Rc5KeyGenerator" },
        { "KeyGenerator", "CAST", "keygenerators.CastKeyGenerator" },
        { "KeyGenerator", "CAST3", "keygenerators.Cast3KeyGenerator" },
        { "KeyGenerator", "CAST128", "keygenerators.Cast128KeyGenerator", "CAST5" },
        { "KeyGenerator", "GenericSecret", "keygenerators.GenericSecretKeyGenerator" },
        { "KeyPairGenerator", "RSA", "keypairgenerators.RsaKeyPairGenerator" },
        { "KeyPairGenerator", "RSA/X9.31", "keypairgenerators.RsaX931KeyPairGenerator" },
        { "KeyPairGenerator", "DSA", "keypairgenerators.DsaKeyPairGenerator" },
        { "KeyPairGenerator", "DH", "keypairgenerators.DhKeyPairGenerator", "DiffieHellman" },
        { "KeyPairGenerator", "DH/X9.42", "keypairgenerators.X942DhKeyPairGenerator" },
        { "KeyPairGenerator", "ECDSA", "keypairgenerators.EcDsaKeyPairGenerator", "EC" },
        { "KeyPairGenerator", "KEA", "keypairgenerators.KeaKeyPairGenerator" },
        { "KeyFactory", "RSA", "keyfactories.RsaKeyFactory" },
        { "KeyFactory", "ECDSA", "keyfactories.EcDsaKeyFactory", "EC" },
        { "SecretKeyFactory", "AES", "keyfactories.AesKeyFactory" },
        { "SecretKeyFactory", "DES", "keyfactories.DesKeyFactory" },
        { "SecretKeyFactory", "DESede", "keyfactories.DesEdeKeyFactory", "TripleDES", "3DES" },
        { "SecretKeyFactory", "IDEA", "keyfactories.IdeaKeyFactory" },
        { "SecretKeyFactory", "RC2", "keyfactories.Rc2KeyFactory" },
        { "SecretKeyFactory", "RC4", "keyfactories.Rc4KeyFactory", "ARCFOUR" },
        { "SecretKeyFactory", "RC5", "keyfactories.Rc5KeyFactory" },
        { "SecretKeyFactory", "CAST", "keyfactories.CastKeyFactory" },
        { "SecretKeyFactory", "CAST3", "keyfactories.Cast3KeyFactory" },
        { "SecretKeyFactory", "CAST128", "keyfactories.Cast128KeyFactory", "CAST5" },
        { "SecretKeyFactory", "GenericSecret", "keyfactories.GenericKeyFactory", "Generic" },
        { "KeyAgreement", "DH", "keyagreements.DhKeyAgreement", "DiffieHellman" },
        { "SecureRandom", "PKCS11", "random.PKCS11RandomSpi" },
        { "SecureRandom", "PKCS11NoSetSeed", "random.PKCS11RandomNoSetSeedSpi" },
        { "SecureRandom", "PKCS11Seeded", "random.PKCS11SeededRandomSpi" },
        { "KeyStore", TokenKeyStore.KEY_STORE_TYPE, "TokenKeyStoreSpi" },
    };

    /**
     * A private clone of the caller's properties; registerEngines and openToken read only this
     * copy.
     */
    protected Properties properties_;
    protected int instanceNumber_;
    protected Module module_;
    protected TokenManager tokenManager_;
    protected LoginManager loginManager_ = new DefaultLoginManager();
    /**
     * Null means getDelegateProvider falls back to the global delegate provider, which is read at
     * the time of each call.
     */
    protected DelegateProvider delegateProvider_;
    /**
     * A copy of the caller's PIN, or null.
     */
    protected char[] userPIN_;
    /**
     * Taken from the properties at construction; setModuleAlreadyInitialized only takes effect on
     * a later openToken.
     */
    protected String moduleAlreadyInitialized_;

    /** A provider for the token named by the properties (see the class comment). */
    public IAIKPkcs11(Properties properties) {
        // The instance number must exist before super() runs because the provider name contains
        // it, so it is computed in the argument of this(...).
        this(properties, nextInstanceNumber());
    }

    private IAIKPkcs11(Properties properties, int instanceNumber) {
        // A null properties argument fails here with NullPointerException, before anything is
        // cloned or registered.
        super(NAME_PREFIX + instanceNumber, VERSION, "PKCS#11 provider for module "
            + properties.getProperty(PKCS11_NATIVE_MODULE) + ", slot " + properties.getProperty(SLOT_ID, "(first)"));
        // the caller may change and reuse its properties object
        properties_ = (Properties) properties.clone();
        instanceNumber_ = instanceNumber;
        // Without the property the value is "ignore", so a module already initialized elsewhere is
        // accepted.
        moduleAlreadyInitialized_ = properties_.getProperty(MODULE_ALREADY_INITIALIZED, "ignore");
        // Must run after the clone, because registerEngines reads properties_. With the check
        // flag, this call may open the token.
        registerEngines();
        // Locks the same monitor as the static synchronized accessors, so adding to the list never
        // overlaps a read of it.
        synchronized (IAIKPkcs11.class) {
            instances_.add(this);
        }
    }

    /**
     * Synchronized on the class, so concurrent constructors always receive distinct numbers.
     */
    private static synchronized int nextInstanceNumber() {
        return ++instanceCounter_;
    }

    /** The module named by PKCS11_NATIVE_MODULE; it is not initialized here. */
    public static Module getModule(Properties properties) throws IOException {
        // getProperty returns null for a value that is not a String, so the raw get() and
        // toString() serve as a fallback.
        String path = properties.getProperty(PKCS11_NATIVE_MODULE);
        if (path == null) {
            Object value = properties.get(PKCS11_NATIVE_MODULE);
            path = (value != null) ? value.toString() : null;
        }
        // A blank or all-whitespace path is rejected before any library load is attempted.
        if (path == null || path.trim().length() == 0) {
            throw new IllegalArgumentException("Property " + PKCS11_NATIVE_MODULE + " is not set");
        }
        return Module.getInstance(path);
    }

    /** The provider instance with the given number (from 1), or null. */
    public static synchronized IAIKPkcs11 getProviderInstance(int number) {
        // Example: with two instances, the numbers 0 and 3 both return null.
        if (number < 1 || number > instances_.size()) {
            return null;
        }
        return instances_.get(number - 1);
    }

    public static synchronized int getProviderInstanceCount() {
        return instances_.size();
    }

    public static DelegateProvider getGlobalDelegateProvider() {
        return globalDelegateProvider_;
    }

    public static void setGlobalDelegateProvider(DelegateProvider delegateProvider) {
        globalDelegateProvider_ = (delegateProvider != null) ? delegateProvider : new DelegateProvider();
    }

    public static KeyHandler getGlobalKeyHandler() {
        return globalKeyHandler_;
    }

    public static void setGlobalKeyHandler(KeyHandler keyHandler) {
        globalKeyHandler_ = (keyHandler != null) ? keyHandler : new DefaultKeyHandler();
    }

    /** Whether engines may hand keys that are not token keys to software engines (default true). */
    public static boolean isEnableSoftwareDelegation() {
        return enableSoftwareDelegation_;
    }

    public static void setEnableSoftwareDelegation(boolean enable) {
        enableSoftwareDelegation_ = enable;
    }

    public Properties getProperties() {
        return properties_;
    }

    public DelegateProvider getDelegateProvider() {
        // The per-instance provider wins; otherwise the global one is returned, so a later
        // setGlobalDelegateProvider affects every instance without its own.
        return (delegateProvider_ != null) ? delegateProvider_ : globalDelegateProvider_;
    }

    public void setDelegateProvider(DelegateProvider delegateProvider) {
        delegateProvider_ = delegateProvider;
    }

    public LoginManager getLoginManager() {
        return loginManager_;
    }

    public void setLoginManager(LoginManager loginManager) {
        loginManager_ = (loginManager != null) ? loginManager : new DefaultLoginManager();
    }

    /** The PIN used when an engine needs a login and no PIN is given; null clears it. */
    public void setUserPIN(char[] pin) {
        // The PIN is copied, so the caller may clear its own array afterwards.
        userPIN_ = (pin != null) ? pin.clone() : null;
    }

    public char[] getUserPIN() {
        // Returns the stored array itself, not a copy.
        return userPIN_;
    }

    /** "ignore" accepts a module initialized before; anything else makes that an error. */
    public void setModuleAlreadyInitialized(String value) {
        moduleAlreadyInitialized_ = value;
    }

    /**
     * The manager of this provider's token; the module is initialized and the token opened on
     * the first call.
     *
     * @exception IAIKPkcs11Exception if the module or token cannot be opened
     */
    public synchronized TokenManager getTokenManager() {
        // Synchronized so that concurrent first callers open the token only once. A failed open
        // leaves the field null, so the next call tries again.
        if (tokenManager_ == null) {
            try {
                tokenManager_ = openToken();
            } catch (Exception ex) {
                // Wraps every failure, including IOException from loading the module, in the
                // unchecked IAIKPkcs11Exception and keeps the cause.
                throw new IAIKPkcs11Exception("Could not open the token of " + getName() + ": " + ex, ex);
            }
        }
        return tokenManager_;
    }

    protected TokenManager openToken() throws IOException, TokenException {
        // The module is kept across attempts, so a retry after a missing token does not load the
        // library again.
        if (module_ == null) {
            module_ = getModule(properties_);
        }
        try {
            // Initialize runs on every openToken. An absent MODULE_INITIALIZATION_PARAMETERS
            // passes null.
            module_.initialize(properties_.getProperty(MODULE_INITIALIZATION_PARAMETERS));
        } catch (PKCS11Exception ex) {
            // Only CKR_CRYPTOKI_ALREADY_INITIALIZED combined with "ignore" (in any case) is
            // swallowed. Every other error, and that error under any other setting, is rethrown.
            if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED
                || !"ignore".equalsIgnoreCase(moduleAlreadyInitialized_)) {
                throw ex;
            }
        }
        // The argument true limits the list to slots that have a token present, so a slot without
        // a token is never chosen.
        Slot[] slots = module_.getSlotList(true);
        String slotId = properties_.getProperty(SLOT_ID);
        Slot slot = null;
        // The first match wins; without SLOT_ID that is the first slot in the list. IDs are
        // compared as trimmed decimal strings, so " 2 " matches slot 2 but "0x2" matches nothing.
        for (int i = 0; i < slots.length && slot == null; i++) {
            if (slotId == null || slotId.trim().equals(Long.toString(slots[i].getSlotID()))) {
                slot = slots[i];
            }
        }
        if (slot == null) {
            throw new TokenException("No token present" + (slotId != null ? " in slot " + slotId : ""));
        }
        // A value that does not parse keeps the default, e.g. "abc" gives
        // DEFAULT_SESSION_POOL_MAX_SIZE while " 8" gives 8. Negative numbers are passed on
        // unchanged.
        int poolSize = TokenManager.DEFAULT_SESSION_POOL_MAX_SIZE;
        try {
            poolSize = Integer.parseInt(properties_.getProperty(SESSION_POOL_MAX_SIZE, "" + poolSize).trim());
        } catch (NumberFormatException ex) {
            // keep the default
        }
        return new TokenManager(this, slot, poolSize);
    }

    /** Registers the present engine classes; with CHECK_MECHANISM_SUPPORTED only supported ones. */
    protected void registerEngines() {
        // Only the text "true", in any case, enables the check; any other value registers every
        // class that loads.
        boolean check = "true".equalsIgnoreCase(properties_.getProperty(CHECK_MECHANISM_SUPPORTED, "false"));
        String packageName = IAIKPkcs11.class.getPackage().getName();
        for (int i = 0; i < ENGINES.length; i++) {
            String[] engine = ENGINES[i];
            // Example: "hashes.Sha1" becomes "iaik.pkcs.pkcs11.provider.hashes.Sha1".
            String className = packageName + "." + engine[2];
            Class<?> engineClass;
            try {
                // Catching Throwable covers linkage errors as well as ClassNotFoundException, so
                // an unloadable class is skipped without failing the constructor.
                engineClass = Class.forName(className);
            } catch (Throwable ex) {
                continue;
            }
            if (check && !isEngineSupported(engine[0], engineClass)) {
                continue;
            }
            // Table columns from the fourth on are aliases, e.g. SHA-1 gets "SHA" and "SHA1". A
            // row with three columns passes null.
            List<String> aliases = (engine.length > 3) ? Arrays.asList(engine).subList(3, engine.length) : null;
            // The service is registered under this provider with no attributes.
            putService(new EngineService(this, engine[0], engine[1], className, aliases));
        }
    }

    /**
     * Whether the token supports the engine; engines that cannot be asked (random, key store, or
     * a token that cannot be opened now) count as supported.
     */
    protected boolean isEngineSupported(String type, Class<?> engineClass) {
        // Classes that do not implement PKCS11EngineClass, such as TokenKeyStoreSpi, and every
        // SecureRandom class count as supported without asking the token.
        if (!PKCS11EngineClass.class.isAssignableFrom(engineClass) || type.equals("SecureRandom")) {
            return true;
        }
        try {
            // Opens the token, which can happen during construction.
            TokenManager tokenManager = getTokenManager();
            // Needs a public no-argument constructor; a missing one ends in the catch below and
            // counts as supported.
            PKCS11EngineClass engine = (PKCS11EngineClass) engineClass.getConstructor().newInstance();
            return engine.isSupportedBy(tokenManager);
        } catch (Throwable ex) {
            // Any failure, including a token that cannot be opened, keeps the engine, so an
            // unreachable token leaves every loadable engine registered.
            return true;
        }
    }

    public String toString() {
        return getName() + " (" + getInfo() + ")";
    }

    /**
     * A service whose engine gets this provider's token manager when it has a constructor for
     * one (random generators, key store), and is made with the default constructor otherwise.
     */
    protected static class EngineService extends Provider.Service {

        EngineService(IAIKPkcs11 provider, String type, String algorithm, String className, List<String> aliases) {
            super(provider, type, algorithm, className, aliases, null);
        }

        /**
         * The constructor parameter is used only on the default path; a TokenManager constructor
         * gets the token manager instead.
         */
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            IAIKPkcs11 provider = (IAIKPkcs11) getProvider();
            Constructor<?> constructor = null;
            try {
                // The class is looked up by name on each call. Only a missing TokenManager
                // constructor falls back to the default path.
                constructor = Class.forName(getClassName()).getConstructor(TokenManager.class);
            } catch (ClassNotFoundException ex) {
                throw new NoSuchAlgorithmException("Class not found: " + getClassName());
            } catch (NoSuchMethodException ex) {
                // made with the default constructor
            }
            if (constructor == null) {
                // Delegates to Provider.Service's own instantiation.
                return super.newInstance(constructorParameter);
            }
            try {
                // An IAIKPkcs11Exception from getTokenManager is caught by the generic catch below
                // and surfaces as NoSuchAlgorithmException.
                return constructor.newInstance(provider.getTokenManager());
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                // Runtime exceptions thrown by the engine constructor reach the caller unchanged;
                // checked ones are wrapped.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new NoSuchAlgorithmException("Could not create " + getClassName() + ": " + cause, cause);
            } catch (Exception ex) {
                throw new NoSuchAlgorithmException("Could not create " + getClassName() + ": " + ex, ex);
            }
        }
    }
}
