/*
 * Keeps an in-memory map from aliases to entries that is built from the objects of one token, and
 * answers KeyStoreSpi queries from it. Write operations are refused, and store writes nothing.
 * engineLoad binds the token manager (taken from a named provider when none was given), logs in
 * again when a password is present, and calls readEntries. readEntries scans every visible object
 * in a pooled session and pairs private keys with certificates by CKA_ID. setDirty marks the map
 * stale, and each query goes through entries(), which reads the token again when the map is loaded
 * and stale. Queries made before any load see an empty map.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * KeyStore engine over the objects of a token (see TokenKeyStore). Created without a token
 * manager (through the provider's KeyStore service), it takes the token of the provider whose
 * name the load stream holds (UTF-8), or of the first provider instance without a stream. The
 * entries are read on load and again after the token manager reports new objects. Entries are
 * written to the token by the engines that create keys, not through this key store.
 */
public class TokenKeyStoreSpi extends KeyStoreSpi {

    /** One alias: a certificate, a key or both (same CKA_ID). */
    protected static class Entry {
        X509Certificate certificate;
        PrivateKey privateKey;
        SecretKey secretKey;
        /**
         * Null when CKA_ID is absent or empty, so such an entry never pairs with another object.
         */
        byte[] id;
    }

    protected TokenManager tokenManager_;
    /**
     * Keeps read order, so aliases list certificates first, then unpaired private keys, then
     * secret keys.
     */
    protected Map<String, Entry> entries_ = new LinkedHashMap<String, Entry>();
    /**
     * Stays false until the first readEntries, so entries() never reads the token before a load.
     */
    protected boolean loaded_;
    protected boolean dirty_;
    /**
     * One timestamp for all entries: the time of the last read.
     */
    protected Date loadDate_;

    public TokenKeyStoreSpi() {
    }

    public TokenKeyStoreSpi(TokenManager tokenManager) {
        setTokenManager(tokenManager);
    }

    protected void setTokenManager(TokenManager tokenManager) {
        tokenManager_ = tokenManager;
        // Each instance registers once, from the constructor or from its first load, because
        // engineLoad binds only while tokenManager_ is null.
        tokenManager.registerKeyStore(this);
    }

    public TokenManager getTokenManager() {
        return tokenManager_;
    }

    void setDirty() {
        dirty_ = true;
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
        CertificateException {
        // Only the first load binds a token; later loads ignore the stream and keep the same
        // token.
        if (tokenManager_ == null) {
            setTokenManager(findTokenManager(stream));
        }
        try {
            // A null password leaves the current login state of the token as it is.
            if (password != null) {
                Session session = tokenManager_.getSession(false);
                try {
                    LoginManager loginManager = tokenManager_.getProvider().getLoginManager();
                    // an explicit PIN is always checked, so the login is done again
                    if (loginManager.isAuthenticated(session)) {
                        loginManager.logout(session);
                    }
                    tokenManager_.makeAuthorizedSession(session, password);
                } finally {
                    // The session goes back to the manager even when the login throws.
                    tokenManager_.disposeSession(session);
                }
            }
            readEntries();
        } catch (TokenException ex) {
            // engineLoad may only throw IOException-type errors for token problems, so the
            // TokenException becomes the cause of an IOException.
            IOException ioe = new IOException("Could not read the token: " + ex);
            ioe.initCause(ex);
            throw ioe;
        }
    }

    protected TokenManager findTokenManager(InputStream stream) throws IOException {
        IAIKPkcs11 provider = null;
        if (stream != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int n;
            // Reads until read returns 0 or -1; the stream is not closed here.
            while ((n = stream.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            String name = new String(buffer.toByteArray(), "UTF-8").trim();
            // Providers installed in Security are tried first, then this module's instance list,
            // so e.g. "PKCS11Provider-2" resolves even when it was never installed.
            Provider p = Security.getProvider(name);
            if (p instanceof IAIKPkcs11) {
                provider = (IAIKPkcs11) p;
            } else {
                for (int i = 1; i <= IAIKPkcs11.getProviderInstanceCount(); i++) {
                    if (IAIKPkcs11.getProviderInstance(i).getName().equals(name)) {
                        provider = IAIKPkcs11.getProviderInstance(i);
                    }
                }
            }
            if (provider == null) {
                throw new IOException("No PKCS#11 provider named " + name);
            }
        } else {
            // Without a stream the first instance created is used.
            provider = IAIKPkcs11.getProviderInstance(1);
            if (provider == null) {
                throw new IOException("No PKCS#11 provider instance available");
            }
        }
        // May open the token if no engine has done so yet.
        return provider.getTokenManager();
    }

    /** Reads the certificates and keys visible in a session of the token. */
    protected synchronized void readEntries() throws TokenException, CertificateException {
        List<X509PublicKeyCertificate> certificates = new ArrayList<X509PublicKeyCertificate>();
        List<PrivateKey> privateKeys = new ArrayList<PrivateKey>();
        List<SecretKey> secretKeys = new ArrayList<SecretKey>();

        Session session = tokenManager_.getSession(false);
        try {
            // A null template matches every object that this session can see.
            session.findObjectsInit(null);
            try {
                iaik.pkcs.pkcs11.objects.Object[] objects;
                // Fetches handles in batches of 16 until an empty batch ends the search.
                while ((objects = session.findObjects(16)).length > 0) {
                    for (int i = 0; i < objects.length; i++) {
                        if (objects[i] instanceof X509PublicKeyCertificate) {
                            certificates.add((X509PublicKeyCertificate) objects[i]);
                        } else if (objects[i] instanceof PrivateKey) {
                            privateKeys.add((PrivateKey) objects[i]);
                        } else if (objects[i] instanceof SecretKey) {
                            secretKeys.add((SecretKey) objects[i]);
                        }
                    }
                }
            } finally {
                // The search is finished before the session is returned, so the pooled session is
                // not left inside a find operation.
                session.findObjectsFinal();
            }
        } finally {
            tokenManager_.disposeSession(session);
        }

        // Builds into a new map and replaces entries_ only at the end, so a failure partway
        // through keeps the old entries and the dirty flag.
        Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (X509PublicKeyCertificate object : certificates) {
            ByteArrayAttribute value = object.getValue();
            // Certificates without a value are skipped; a value that does not parse throws
            // CertificateException and aborts the whole read.
            if (value == null || !value.isPresent() || value.getByteArrayValue() == null) {
                continue;
            }
            Entry entry = new Entry();
            entry.certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(value
                .getByteArrayValue()));
            entry.id = bytes(object.getId());
            put(entries, alias(object, entry.id, "cert"), entry);
        }
        for (PrivateKey key : privateKeys) {
            byte[] id = bytes(key.getId());
            Entry entry = null;
            if (id != null) {
                // A key joins the first certificate entry that has the same ID and no key yet.
                // Example: one certificate and two keys, all with ID 01, give one entry holding
                // the certificate and the first key, plus a separate entry for the second key.
                for (Entry candidate : entries.values()) {
                    if (candidate.certificate != null && candidate.privateKey == null && Arrays.equals(id, candidate.id)) {
                        entry = candidate;
                        break;
                    }
                }
            }
            if (entry == null) {
                entry = new Entry();
                entry.id = id;
                put(entries, alias(key, id, "key"), entry);
            }
            entry.privateKey = key;
        }
        // Secret keys are never merged with certificates; each gets an entry of its own.
        for (SecretKey key : secretKeys) {
            Entry entry = new Entry();
            entry.id = bytes(key.getId());
            entry.secretKey = key;
            put(entries, alias(key, entry.id, "secret"), entry);
        }

        // From here on, entries() serves the new map and no reread happens until setDirty or
        // logout.
        entries_ = entries;
        loaded_ = true;
        dirty_ = false;
        loadDate_ = new Date();
    }

    protected static byte[] bytes(ByteArrayAttribute attribute) {
        if (attribute == null || !attribute.isPresent()) {
            return null;
        }
        byte[] value = attribute.getByteArrayValue();
        // An empty ID is treated like an absent one.
        return (value != null && value.length > 0) ? value : null;
    }

    /** The label, else the hex CKA_ID with a prefix, else the prefix and the object handle. */
    protected static String alias(Storage object, byte[] id, String prefix) {
        // A label that is blank after trimming falls through to the ID.
        CharArrayAttribute label = object.getLabel();
        if (label != null && label.isPresent()) {
            char[] chars = label.getCharArrayValue();
            if (chars != null && new String(chars).trim().length() > 0) {
                return new String(chars).trim();
            }
        }
        if (id != null) {
            // Lowercase hex of every byte; e.g. ID {0x0A, 0xFF} with prefix "cert" gives
            // "cert-0aff".
            StringBuilder hex = new StringBuilder(prefix).append('-');
            for (int i = 0; i < id.length; i++) {
                hex.append(Character.forDigit((id[i] >> 4) & 0xF, 16)).append(Character.forDigit(id[i] & 0xF, 16));
            }
            return hex.toString();
        }
        // Last resort: the object handle, which is valid only within the current token session.
        return prefix + "-" + object.getObjectHandle();
    }

    protected static void put(Map<String, Entry> entries, String alias, Entry entry) {
        String unique = alias;
        // Clashing aliases get a suffix, e.g. two keys labelled "k" become "k" and "k-2".
        for (int n = 2; entries.containsKey(unique); n++) {
            unique = alias + "-" + n;
        }
        entries.put(unique, entry);
    }

    protected synchronized Map<String, Entry> entries() {
        // Query methods of KeyStoreSpi cannot throw checked token errors, so a failed reread is
        // reported unchecked.
        if (loaded_ && dirty_) {
            try {
                readEntries();
            } catch (Exception ex) {
                throw new IAIKPkcs11Exception("Could not read the token again: " + ex, ex);
            }
        }
        return entries_;
    }

    /** Logs the user out; afterwards only public objects are listed. */
    public void logout() throws TokenException {
        tokenManager_.logout();
        // Marks the map stale only after a load; the next query then reads the objects that remain
        // visible.
        if (loaded_) {
            dirty_ = true;
        }
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Entry entry = entries().get(alias);
        if (entry == null) {
            return null;
        }
        // An alias holding only a certificate may have a private key that becomes visible only
        // after login. So with a password the user logs in, the token is read again, and the alias
        // is looked up in the new map.
        if (entry.privateKey == null && entry.secretKey == null && password != null) {
            // private objects are visible only after a login
            try {
                Session session = tokenManager_.getSession(false);
                try {
                    tokenManager_.makeAuthorizedSession(session, password);
                } finally {
                    tokenManager_.disposeSession(session);
                }
                readEntries();
            } catch (Exception ex) {
                // Any failure, including a failed reread, reaches the caller as
                // UnrecoverableKeyException with the cause kept.
                UnrecoverableKeyException uke = new UnrecoverableKeyException("Login failed: " + ex.getMessage());
                uke.initCause(ex);
                throw uke;
            }
            entry = entries_.get(alias);
            if (entry == null) {
                return null;
            }
        }
        if (entry.privateKey != null) {
            return IAIKPKCS11PrivateKey.create(tokenManager_, entry.privateKey);
        }
        if (entry.secretKey != null) {
            return IAIKPKCS11SecretKey.create(tokenManager_, entry.secretKey);
        }
        // A certificate-only entry yields null here.
        return null;
    }

    public Certificate[] engineGetCertificateChain(String alias) {
        Entry entry = entries().get(alias);
        if (entry == null || entry.certificate == null) {
            return null;
        }
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        chain.add(entry.certificate);
        X509Certificate current = entry.certificate;
        // Walks issuers until a certificate is self-issued or the chain holds 16 certificates. A
        // candidate must match the issuer name and verify the current signature, and certificates
        // already in the chain are excluded, so a loop cannot form.
        while (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal()) && chain.size() < 16) {
            X509Certificate issuer = null;
            // Reads entries_ directly because entries() above has already reread the token if
            // needed.
            for (Entry candidate : entries_.values()) {
                X509Certificate c = candidate.certificate;
                if (c != null && !chain.contains(c) && c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    try {
                        current.verify(c.getPublicKey());
                        issuer = c;
                        break;
                    } catch (Exception ex) {
                        // not the issuer
                    }
                }
            }
            if (issuer == null) {
                // The chain ends early when no certificate in this store issued the current one.
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain.toArray(new Certificate[chain.size()]);
    }

    public Certificate engineGetCertificate(String alias) {
        Entry entry = entries().get(alias);
        return (entry != null) ? entry.certificate : null;
    }

    public Date engineGetCreationDate(String alias) {
        // Every entry reports the time the token was last read, not when the object was created.
        return entries().containsKey(alias) ? loadDate_ : null;
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Entries cannot be added to the token through this key store");
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Entries cannot be added to the token through this key store");
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Entries cannot be added to the token through this key store");
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new KeyStoreException("Entries cannot be deleted from the token through this key store");
    }

    public Enumeration<String> engineAliases() {
        // Iterates over a copy of the aliases, so a later reread does not change an enumeration
        // already handed out.
        return Collections.enumeration(new ArrayList<String>(entries().keySet()));
    }

    public boolean engineContainsAlias(String alias) {
        return entries().containsKey(alias);
    }

    public int engineSize() {
        return entries().size();
    }

    public boolean engineIsKeyEntry(String alias) {
        Entry entry = entries().get(alias);
        return entry != null && (entry.privateKey != null || entry.secretKey != null);
    }

    public boolean engineIsCertificateEntry(String alias) {
        Entry entry = entries().get(alias);
        // A certificate that is paired with a key makes a key entry, not a certificate entry.
        return entry != null && entry.certificate != null && entry.privateKey == null && entry.secretKey == null;
    }

    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Entry> e : entries().entrySet()) {
            // Returns the first matching alias in map order; certificate equality compares encoded
            // forms.
            if (e.getValue().certificate != null && e.getValue().certificate.equals(cert)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The token keeps its objects itself; nothing is written to the stream. */
    public void engineStore(OutputStream stream, char[] password) throws IOException {
    }
}
