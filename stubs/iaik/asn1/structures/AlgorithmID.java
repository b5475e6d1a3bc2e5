// Replacement of the absent toolkit class iaik.asn1.structures.AlgorithmID, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

/**
 * An AlgorithmIdentifier:
 * <pre>
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }
 * </pre>
 * Each known algorithm has a (textual) name and an implementation name, the JCA name used to
 * create engines (e.g. "SHA-256", "RSA", "DESede/CBC/PKCS5Padding"). Two identifiers are equal
 * when their object identifiers are equal.
 */
public class AlgorithmID implements ASN1Type, Cloneable {

    /** Identifiers registered by implementation (JCA) name, for {@link #getAlgorithmID(String)}. */
    protected static Hashtable algorithms = new Hashtable();

    /** Known identifiers by dotted OID; decoded identifiers take their names from here. */
    private static final Hashtable byOid = new Hashtable();

    // digests
    public static final AlgorithmID md5 = known("1.2.840.113549.2.5", "MD5", "MD5");
    public static final AlgorithmID sha1 = known("1.3.14.3.2.26", "SHA", "SHA");
    public static final AlgorithmID sha224 = known("2.16.840.1.101.3.4.2.4", "SHA224", "SHA-224");
    public static final AlgorithmID sha256 = known("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256");
    public static final AlgorithmID sha384 = known("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384");
    public static final AlgorithmID sha512 = known("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512");
    public static final AlgorithmID ripeMd160 = known("1.3.36.3.2.1", "RipeMd160", "RIPEMD160");

    // public key and signature algorithms
    public static final AlgorithmID rsaEncryption = known("1.2.840.113549.1.1.1", "rsaEncryption", "RSA");
    public static final AlgorithmID md5WithRSAEncryption = known("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA");
    public static final AlgorithmID sha1WithRSAEncryption = known("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
    public static final AlgorithmID sha224WithRSAEncryption = known("1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA224withRSA");
    public static final AlgorithmID sha256WithRSAEncryption = known("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
    public static final AlgorithmID sha384WithRSAEncryption = known("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA");
    public static final AlgorithmID sha512WithRSAEncryption = known("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA");
    public static final AlgorithmID rsaesOAEP = known("1.2.840.113549.1.1.7", "RSAES-OAEP", "RSA/ECB/OAEPPadding");
    public static final AlgorithmID mgf1 = known("1.2.840.113549.1.1.8", "MGF1", "MGF1");
    public static final AlgorithmID pSpecified = known("1.2.840.113549.1.1.9", "pSpecified", "pSpecified");
    public static final AlgorithmID dsa = known("1.2.840.10040.4.1", "DSA", "DSA");
    public static final AlgorithmID dsaWithSHA1 = known("1.2.840.10040.4.3", "dsaWithSHA1", "SHA1withDSA");
    public static final AlgorithmID ecPublicKey = known("1.2.840.10045.2.1", "ecPublicKey", "EC");
    public static final AlgorithmID esdh = known("1.2.840.10046.2.1", "ESDH", "ESDH");
    public static final AlgorithmID esdhKeyAgreement = known("1.2.840.113549.1.9.16.3.5", "ESDHKeyAgreement", "ESDH");

    // content encryption
    public static final AlgorithmID des_CBC = known("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
    public static final AlgorithmID des_EDE3_CBC = known("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
    public static final AlgorithmID rc2_CBC = known("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
    public static final AlgorithmID aes128_CBC = known("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID aes192_CBC = known("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding");
    public static final AlgorithmID aes256_CBC = known("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding");

    // CMS key wrap; the implementation name is "<wrapping key alg>Wrap<wrapped key alg>"
    public static final AlgorithmID cms_3DES_wrap = known("1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "DESedeWrapDESede");
    public static final AlgorithmID cms_rc2_wrap = known("1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2WrapRC2");
    public static final AlgorithmID cms_idea_wrap = known("1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrapIDEA");
    public static final AlgorithmID cms_cast5_wrap = known("1.2.840.113533.7.66.15", "CMSCAST128wrap", "CAST128WrapCAST128");

    private ObjectID algorithm;

    private ASN1Object parameter;

    private String name;

    private String implementationName;

    /** If set, absent parameters are encoded as ASN.1 NULL. */
    private boolean encodeAbsentParametersAsNull = true;

    private static AlgorithmID known(String oid, String name, String javaName) {
        AlgorithmID id = new AlgorithmID(oid, name, javaName);
        if (!algorithms.containsKey(javaName)) {
            algorithms.put(javaName, id);
        }
        return id;
    }

    /** Creates an empty identifier, to be filled by {@link #decode(ASN1Object)}. */
    public AlgorithmID() {
    }

    /**
     * Creates an identifier for the given OID, textual name and implementation name; absent
     * parameters are encoded as NULL.
     */
    public AlgorithmID(String oid, String name, String javaName) {
        this(oid, name, javaName, true);
    }

    /**
     * @param hasNullParameters whether absent parameters are encoded as NULL (true) or
     *        omitted (false)
     */
    public AlgorithmID(String oid, String name, String javaName, boolean hasNullParameters) {
        this.algorithm = new ObjectID(oid, name);
        this.name = name;
        this.implementationName = (javaName == null) ? null : javaName.intern();
        this.encodeAbsentParametersAsNull = hasNullParameters;
        synchronized (byOid) {
            if (!byOid.containsKey(oid)) {
                byOid.put(oid, this);
            }
        }
    }

    /** Creates an identifier with the given OID and name; the implementation name is the name. */
    public AlgorithmID(String oid, String name) {
        this(oid, name, name);
    }

    public AlgorithmID(ObjectID algorithm) {
        this(algorithm, null);
    }

    public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
        this.algorithm = algorithm;
        this.parameter = parameter;
        takeNames();
    }

    /** Decodes an identifier. */
    public AlgorithmID(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** Decodes an identifier from the next encoded object of the stream. */
    public AlgorithmID(InputStream is) throws IOException {
        try {
            decode(DerCoder.decode(is));
        } catch (CodingException ex) {
            IOException ioe = new IOException("Invalid AlgorithmIdentifier: " + ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        }
    }

    private void takeNames() {
        AlgorithmID known;
        synchronized (byOid) {
            known = (AlgorithmID) byOid.get(algorithm.getID());
        }
        if (known != null) {
            name = known.name;
            implementationName = known.implementationName;
        } else {
            name = algorithm.getName();
            implementationName = null;
        }
    }

    /**
     * Returns a copy of the identifier registered under the given name (implementation name or
     * textual name, compared ignoring case), or null.
     */
    public static AlgorithmID getAlgorithmID(String name) {
        if (name == null) {
            return null;
        }
        AlgorithmID found = null;
        synchronized (algorithms) {
            found = (AlgorithmID) algorithms.get(name);
            if (found == null) {
                for (Enumeration e = algorithms.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    if (key.equalsIgnoreCase(name)) {
                        found = (AlgorithmID) algorithms.get(key);
                        break;
                    }
                }
            }
        }
        if (found == null) {
            synchronized (byOid) {
                for (Enumeration e = byOid.elements(); e.hasMoreElements();) {
                    AlgorithmID id = (AlgorithmID) e.nextElement();
                    if (name.equalsIgnoreCase(id.name) || name.equals(id.algorithm.getID())) {
                        found = id;
                        break;
                    }
                }
            }
        }
        return found;
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 1 || obj.countComponents() > 2) {
            throw new CodingException("Invalid AlgorithmIdentifier");
        }
        ASN1Object oid = obj.getComponentAt(0);
        if (!(oid instanceof ObjectID)) {
            throw new CodingException("AlgorithmIdentifier without OBJECT IDENTIFIER");
        }
        algorithm = (ObjectID) oid;
        if (obj.countComponents() == 2) {
            parameter = obj.getComponentAt(1);
        } else {
            parameter = null;
            // keep the encoding as received
            encodeAbsentParametersAsNull = false;
        }
        takeNames();
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algorithm);
        if (parameter != null) {
            seq.addComponent(parameter);
        } else if (encodeAbsentParametersAsNull) {
            seq.addComponent(new NULL());
        }
        return seq;
    }

    /** Returns the DER encoding. */
    public byte[] getEncoded() {
        return DerCoder.encode(toASN1Object());
    }

    /** Sets whether absent parameters are encoded as NULL (true) or omitted (false). */
    public void encodeAbsentParametersAsNull(boolean asNull) {
        this.encodeAbsentParametersAsNull = asNull;
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** Returns the parameters (an explicit NULL is returned as NULL object), or null if absent. */
    public ASN1Object getParameter() {
        return parameter;
    }

    public void setParameter(ASN1Object parameter) {
        this.parameter = parameter;
    }

    /** Returns the textual name, e.g. "sha256WithRSAEncryption". */
    public String getName() {
        return (name != null) ? name : algorithm.getName();
    }

    /**
     * Returns the JCA name of the algorithm (e.g. "SHA-256", "RSA", "AES/CBC/PKCS5Padding"), or
     * the dotted OID for an algorithm not known here.
     */
    public String getImplementationName() throws NoSuchAlgorithmException {
        if (implementationName == null) {
            throw new NoSuchAlgorithmException("No implementation known for " + algorithm.getID());
        }
        return implementationName;
    }

    private String implName() {
        return (implementationName != null) ? implementationName : algorithm.getID();
    }

    /** Returns the implementation name without mode and padding (the part before the first '/'). */
    public String getRawImplementationName() {
        String impl = implName();
        int slash = impl.indexOf('/');
        return (slash < 0) ? impl : impl.substring(0, slash);
    }

    /**
     * Returns the parameters as JCA AlgorithmParameters, or null if there are none (absent or
     * NULL).
     */
    public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException {
        return getAlgorithmParameters(null, null);
    }

    /**
     * Returns the parameters as JCA AlgorithmParameters of the given algorithm (the raw
     * implementation name if null) from the given provider (any if null), or null if there
     * are none.
     */
    public AlgorithmParameters getAlgorithmParameters(String algorithmName, String provider)
        throws NoSuchAlgorithmException {
        if (parameter == null || parameter.isA(ASN.NULL)) {
            return null;
        }
        Set candidates = new LinkedHashSet();
        if (algorithmName != null) {
            candidates.add(algorithmName);
        }
        candidates.add(keyAlgorithmName(getRawImplementationName()));
        candidates.add(algorithm.getID());
        NoSuchAlgorithmException last = null;
        for (Object c : candidates) {
            try {
                AlgorithmParameters params = (provider == null)
                    ? AlgorithmParameters.getInstance((String) c)
                    : AlgorithmParameters.getInstance((String) c, provider);
                params.init(DerCoder.encode(parameter));
                return params;
            } catch (NoSuchAlgorithmException ex) {
                last = ex;
            } catch (NoSuchProviderException ex) {
                last = new NoSuchAlgorithmException(ex.getMessage());
            } catch (IOException ex) {
                last = new NoSuchAlgorithmException("Cannot decode parameters of " + getName() + ": " + ex.getMessage());
            }
        }
        throw last;
    }

    /** Sets the parameters from their JCA representation. */
    public void setAlgorithmParameters(AlgorithmParameters params) {
        try {
            parameter = DerCoder.decode(params.getEncoded());
        } catch (IOException ex) {
            throw new IllegalArgumentException("Cannot encode parameters: " + ex.getMessage(), ex);
        } catch (CodingException ex) {
            throw new IllegalArgumentException("Cannot decode parameters: " + ex.getMessage(), ex);
        }
    }

    // ------------------------------------------------------------------ engines

    /** Key algorithm for key factories etc.: "SHA256withRSA" gives "RSA", "ESDH" gives "DH". */
    private static String keyAlgorithmName(String raw) {
        int with = raw.toLowerCase(Locale.US).indexOf("with");
        if (with > 0 && raw.indexOf("Wrap") < 0) {
            raw = raw.substring(with + 4);
        }
        if (raw.equalsIgnoreCase("ESDH")) {
            return "DH";
        }
        if (raw.equalsIgnoreCase("DESede") || raw.equalsIgnoreCase("3DES")) {
            return "DESede";
        }
        return raw;
    }

    private String[] names(String... first) {
        Set s = new LinkedHashSet(Arrays.asList(first));
        s.add(algorithm.getID());
        return (String[]) s.toArray(new String[s.size()]);
    }

    private interface Creator {
        Object create(String name, String provider) throws Exception;
    }

    private Object create(String[] candidates, String provider, Creator creator)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        NoSuchAlgorithmException last = null;
        for (int i = 0; i < candidates.length; i++) {
            try {
                return creator.create(candidates[i], provider);
            } catch (NoSuchProviderException ex) {
                throw ex;
            } catch (NoSuchAlgorithmException ex) {
                last = ex;
            } catch (Exception ex) {
                last = new NoSuchAlgorithmException(ex.toString());
            }
        }
        throw (last != null) ? last : new NoSuchAlgorithmException(getName());
    }

    private Object createAny(String[] candidates, Creator creator) throws NoSuchAlgorithmException {
        try {
            return create(candidates, null, creator);
        } catch (NoSuchProviderException ex) {
            throw new NoSuchAlgorithmException(ex.getMessage());
        }
    }

    private static final Creator DIGEST = new Creator() {
        public Object create(String n, String p) throws Exception {
            return (p == null) ? MessageDigest.getInstance(n) : MessageDigest.getInstance(n, p);
        }
    };

    private static final Creator SIGNATURE = new Creator() {
        public Object create(String n, String p) throws Exception {
            return (p == null) ? Signature.getInstance(n) : Signature.getInstance(n, p);
        }
    };

    private static final Creator CIPHER = new Creator() {
        public Object create(String n, String p) throws Exception {
            try {
                return (p == null) ? Cipher.getInstance(n) : Cipher.getInstance(n, p);
            } catch (NoSuchPaddingException ex) {
                throw new NoSuchAlgorithmException(ex.getMessage());
            }
        }
    };

    private static final Creator KEY_FACTORY = new Creator() {
        public Object create(String n, String p) throws Exception {
            return (p == null) ? KeyFactory.getInstance(n) : KeyFactory.getInstance(n, p);
        }
    };

    private static final Creator KEY_PAIR_GENERATOR = new Creator() {
        public Object create(String n, String p) throws Exception {
            return (p == null) ? KeyPairGenerator.getInstance(n) : KeyPairGenerator.getInstance(n, p);
        }
    };

    private static final Creator KEY_GENERATOR = new Creator() {
        public Object create(String n, String p) throws Exception {
            return (p == null) ? KeyGenerator.getInstance(n) : KeyGenerator.getInstance(n, p);
        }
    };

    private static final Creator KEY_AGREEMENT = new Creator() {
        public Object create(String n, String p) throws Exception {
            return (p == null) ? KeyAgreement.getInstance(n) : KeyAgreement.getInstance(n, p);
        }
    };

    public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException {
        return (MessageDigest) createAny(names(implName()), DIGEST);
    }

    public MessageDigest getMessageDigestInstance(String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return (MessageDigest) create(names(implName()), provider, DIGEST);
    }

    public Signature getSignatureInstance() throws NoSuchAlgorithmException {
        return (Signature) createAny(names(implName()), SIGNATURE);
    }

    public Signature getSignatureInstance(String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return (Signature) create(names(implName()), provider, SIGNATURE);
    }

    public Cipher getCipherInstance() throws NoSuchAlgorithmException {
        return (Cipher) createAny(names(implName(), getRawImplementationName()), CIPHER);
    }

    public Cipher getCipherInstance(String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        return (Cipher) create(names(implName(), getRawImplementationName()), provider, CIPHER);
    }

    public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException {
        return (KeyFactory) createAny(names(keyAlgorithmName(getRawImplementationName())), KEY_FACTORY);
    }

    public KeyFactory getKeyFactoryInstance(String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return (KeyFactory) create(names(keyAlgorithmName(getRawImplementationName())), provider, KEY_FACTORY);
    }

    public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException {
        return (KeyPairGenerator) createAny(names(keyAlgorithmName(getRawImplementationName())), KEY_PAIR_GENERATOR);
    }

    public KeyPairGenerator getKeyPairGeneratorInstance(String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return (KeyPairGenerator) create(names(keyAlgorithmName(getRawImplementationName())), provider,
            KEY_PAIR_GENERATOR);
    }

    public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException {
        return (KeyGenerator) createAny(names(keyAlgorithmName(getRawImplementationName())), KEY_GENERATOR);
    }

    public KeyGenerator getKeyGeneratorInstance(String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return (KeyGenerator) create(names(keyAlgorithmName(getRawImplementationName())), provider, KEY_GENERATOR);
    }

    public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException {
        return (KeyAgreement) createAny(names(getRawImplementationName(), keyAlgorithmName(getRawImplementationName())),
            KEY_AGREEMENT);
    }

    public KeyAgreement getKeyAgreementInstance(String provider)
        throws NoSuchAlgorithmException, NoSuchProviderException {
        return (KeyAgreement) create(names(getRawImplementationName(), keyAlgorithmName(getRawImplementationName())),
            provider, KEY_AGREEMENT);
    }

    // ------------------------------------------------------------------ Object

    public Object clone() {
        try {
            AlgorithmID copy = (AlgorithmID) super.clone();
            if (parameter != null) {
                copy.parameter = (ASN1Object) parameter.clone();
            }
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    /** Identifiers are equal if their object identifiers are equal. */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlgorithmID)) {
            return false;
        }
        AlgorithmID other = (AlgorithmID) o;
        return algorithm != null && algorithm.equals(other.algorithm);
    }

    public int hashCode() {
        return (algorithm == null) ? 0 : algorithm.hashCode();
    }

    public String toString() {
        return getName();
    }
}
