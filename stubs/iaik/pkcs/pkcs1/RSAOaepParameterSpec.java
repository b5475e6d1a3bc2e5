// Replacement of the absent toolkit class iaik.pkcs.pkcs1.RSAOaepParameterSpec, written from its callers in this tree.
package iaik.pkcs.pkcs1;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * The PKCS#1 RSAES-OAEP parameters given as algorithm identifiers: hash algorithm, mask
 * generation algorithm (MGF1 with its hash algorithm as parameter) and source of the encoding
 * parameters (pSpecified with an optional OCTET STRING label). It is an
 * {@link OAEPParameterSpec}, so JCA ciphers ("RSA/ECB/OAEP...") accept it directly.
 */
public class RSAOaepParameterSpec extends OAEPParameterSpec {

    /** The default hash algorithm: SHA-1. */
    public static final AlgorithmID DEFAULT_HASH_ALGORITHM;

    /** The default mask generation algorithm: MGF1 with SHA-1. */
    public static final AlgorithmID DEFAULT_MASK_GEN_ALGORITHM;

    /** The default source algorithm: pSpecified with an empty label. */
    public static final AlgorithmID DEFAULT_PSOURCE_ALGORITHM;

    static {
        DEFAULT_HASH_ALGORITHM = (AlgorithmID) AlgorithmID.sha1.clone();
        DEFAULT_MASK_GEN_ALGORITHM = (AlgorithmID) AlgorithmID.mgf1.clone();
        DEFAULT_MASK_GEN_ALGORITHM.setParameter(AlgorithmID.sha1.toASN1Object());
        DEFAULT_PSOURCE_ALGORITHM = (AlgorithmID) AlgorithmID.pSpecified.clone();
        DEFAULT_PSOURCE_ALGORITHM.setParameter(new OCTET_STRING(new byte[0]));
    }

    private final AlgorithmID hashAlgorithm;
    private final AlgorithmID maskGenAlgorithm;
    private final AlgorithmID pSourceAlgorithm;

    /** Creates the default parameters (SHA-1, MGF1 with SHA-1, empty label). */
    public RSAOaepParameterSpec() {
        this(DEFAULT_HASH_ALGORITHM, DEFAULT_MASK_GEN_ALGORITHM, DEFAULT_PSOURCE_ALGORITHM);
    }

    /**
     * @param hashAlgorithm the hash algorithm
     * @param maskGenAlgorithm the mask generation algorithm (MGF1; its parameter is the hash
     *        algorithm, SHA-1 if absent)
     * @param pSourceAlgorithm pSpecified; its OCTET STRING parameter is the label, empty if absent
     */
    public RSAOaepParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm,
            AlgorithmID pSourceAlgorithm) {
        super(digestName(hashAlgorithm), "MGF1", new MGF1ParameterSpec(mgfDigestName(maskGenAlgorithm)),
            new PSource.PSpecified(label(pSourceAlgorithm)));
        this.hashAlgorithm = hashAlgorithm;
        this.maskGenAlgorithm = maskGenAlgorithm;
        this.pSourceAlgorithm = pSourceAlgorithm;
    }

    /** Returns the hash algorithm. */
    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    /** Returns the mask generation algorithm. */
    public AlgorithmID getMaskGenAlgorithm() {
        return maskGenAlgorithm;
    }

    /** Returns the source algorithm of the encoding parameters. */
    public AlgorithmID getPSourceAlgorithm() {
        return pSourceAlgorithm;
    }

    private static String digestName(AlgorithmID alg) {
        if (alg == null) {
            return "SHA-1";
        }
        String oid = alg.getAlgorithm().getID();
        if ("1.3.14.3.2.26".equals(oid)) {
            return "SHA-1";
        } else if ("2.16.840.1.101.3.4.2.4".equals(oid)) {
            return "SHA-224";
        } else if ("2.16.840.1.101.3.4.2.1".equals(oid)) {
            return "SHA-256";
        } else if ("2.16.840.1.101.3.4.2.2".equals(oid)) {
            return "SHA-384";
        } else if ("2.16.840.1.101.3.4.2.3".equals(oid)) {
            return "SHA-512";
        } else if ("1.2.840.113549.2.5".equals(oid)) {
            return "MD5";
        } else if ("1.3.36.3.2.1".equals(oid)) {
            return "RIPEMD160";
        }
        try {
            return alg.getImplementationName();
        } catch (java.security.NoSuchAlgorithmException ex) {
            return alg.getAlgorithm().getID();
        }
    }

    private static String mgfDigestName(AlgorithmID mgf) {
        if (mgf == null) {
            return "SHA-1";
        }
        if (!AlgorithmID.mgf1.getAlgorithm().equals(mgf.getAlgorithm())) {
            throw new IllegalArgumentException("Unsupported mask generation algorithm " + mgf.getName());
        }
        ASN1Object param = mgf.getParameter();
        if (param == null) {
            return "SHA-1";
        }
        try {
            return digestName(new AlgorithmID(param));
        } catch (iaik.asn1.CodingException ex) {
            throw new IllegalArgumentException("Invalid MGF1 parameter: " + ex.getMessage());
        }
    }

    private static byte[] label(AlgorithmID pSource) {
        if (pSource == null || pSource.getParameter() == null) {
            return new byte[0];
        }
        ASN1Object param = pSource.getParameter();
        if (!(param instanceof OCTET_STRING)) {
            return new byte[0];
        }
        try {
            return ((OCTET_STRING) param).getWholeValue();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Invalid pSpecified parameter: " + ex.getMessage());
        }
    }
}
