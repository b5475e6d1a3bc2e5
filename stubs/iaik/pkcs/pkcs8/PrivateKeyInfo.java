// Replacement of the absent toolkit class iaik.pkcs.pkcs8.PrivateKeyInfo, written from its callers in this tree.
package iaik.pkcs.pkcs8;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Base class of private keys encoded as PKCS#8 PrivateKeyInfo:
 * <pre>
 * PrivateKeyInfo ::= SEQUENCE {
 *   version                   INTEGER (0),
 *   privateKeyAlgorithm       AlgorithmIdentifier,
 *   privateKey                OCTET STRING,
 *   attributes           [0]  IMPLICIT Attributes OPTIONAL }
 * </pre>
 * A subclass encodes and decodes the contents of the privateKey OCTET STRING ({@link #encode},
 * {@link #decode(byte[])}); the algorithm identifier is kept in {@link #private_key_algorithm}.
 * A subclass that builds a key from values sets the algorithm identifier and then calls
 * {@link #createPrivateKeyInfo()}.
 */
public abstract class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** The algorithm identifier of the private key. */
    protected AlgorithmID private_key_algorithm;

    /** The DER encoding of the whole PrivateKeyInfo. */
    private byte[] encoded;

    protected PrivateKeyInfo() {
    }

    /** Decodes a PrivateKeyInfo from its ASN.1 form. */
    public PrivateKeyInfo(ASN1Object obj) throws InvalidKeyException {
        decodeInfo(obj);
    }

    /** Decodes a DER encoded PrivateKeyInfo. */
    public PrivateKeyInfo(byte[] encoded) throws InvalidKeyException {
        try {
            decodeInfo(DerCoder.decode(encoded));
        } catch (CodingException ex) {
            throw new InvalidKeyException("Invalid PrivateKeyInfo encoding: " + ex.getMessage());
        }
    }

    /** Reads a DER encoded PrivateKeyInfo from the stream. */
    public PrivateKeyInfo(InputStream is) throws InvalidKeyException, IOException {
        try {
            decodeInfo(DerCoder.decode(is));
        } catch (CodingException ex) {
            throw new InvalidKeyException("Invalid PrivateKeyInfo encoding: " + ex.getMessage());
        }
    }

    private void decodeInfo(ASN1Object obj) throws InvalidKeyException {
        byte[] privateKey;
        try {
            if (obj.countComponents() < 3) {
                throw new InvalidKeyException("PrivateKeyInfo needs at least three components");
            }
            private_key_algorithm = new AlgorithmID(obj.getComponentAt(1));
            privateKey = ((OCTET_STRING) obj.getComponentAt(2)).getWholeValue();
        } catch (CodingException ex) {
            throw new InvalidKeyException("Invalid private key algorithm: " + ex.getMessage());
        } catch (IOException ex) {
            throw new InvalidKeyException("Invalid private key: " + ex.getMessage());
        } catch (RuntimeException ex) {
            throw new InvalidKeyException("Invalid PrivateKeyInfo: " + ex);
        }
        decode(privateKey);
        encoded = DerCoder.encode(obj);
    }

    /**
     * Builds the PrivateKeyInfo from {@link #private_key_algorithm} and {@link #encode()}.
     */
    protected void createPrivateKeyInfo() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new INTEGER(0));
        seq.addComponent(private_key_algorithm.toASN1Object());
        seq.addComponent(new OCTET_STRING(encode()));
        encoded = DerCoder.encode(seq);
    }

    /**
     * Decodes the contents of the privateKey OCTET STRING.
     *
     * @exception InvalidKeyException if the data is no valid key of this type
     */
    protected abstract void decode(byte[] privateKey) throws InvalidKeyException;

    /** Returns the contents of the privateKey OCTET STRING. */
    public abstract byte[] encode();

    public abstract String getAlgorithm();

    /** Returns the private key algorithm identifier. */
    public AlgorithmID getAlgorithmID() {
        return private_key_algorithm;
    }

    /** Returns the PrivateKeyInfo as ASN.1 object. */
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(encoded);
        } catch (CodingException ex) {
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /** Returns "PKCS#8". */
    public String getFormat() {
        return "PKCS#8";
    }

    /** Returns the DER encoded PrivateKeyInfo. */
    public byte[] getEncoded() {
        return (encoded == null) ? null : encoded.clone();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PrivateKeyInfo)) {
            return false;
        }
        return java.util.Arrays.equals(encoded, ((PrivateKeyInfo) obj).encoded);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(encoded);
    }
}
