// Replacement of the absent toolkit class iaik.x509.PublicKeyInfo, written from its callers in this tree.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Base of public keys encoded as X.509 SubjectPublicKeyInfo:
 * <pre>
 * SubjectPublicKeyInfo ::= SEQUENCE {
 *   algorithm         AlgorithmIdentifier,
 *   subjectPublicKey  BIT STRING }
 * </pre>
 * A subclass supplies the algorithm specific contents of subjectPublicKey through
 * {@link #encode()} and {@link #decode(byte[])} and keeps {@link #public_key_algorithm} set.
 */
public abstract class PublicKeyInfo implements PublicKey {

    private static final long serialVersionUID = 1L;

    /**
     * The algorithm identifier of this key.
     */
    protected AlgorithmID public_key_algorithm;

    /**
     * The DER encoded SubjectPublicKeyInfo.
     */
    private byte[] encodedPublicKeyInfo;

    /**
     * For subclasses that build the key from its values and then call
     * {@link #createPublicKeyInfo()}.
     */
    protected PublicKeyInfo() {
    }

    public PublicKeyInfo(ASN1Object obj) throws InvalidKeyException {
        try {
            decodePublicKeyInfo(DerCoder.encode(obj));
        } catch (InvalidKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
        }
    }

    public PublicKeyInfo(InputStream in) throws InvalidKeyException, IOException {
        ASN1Primitive obj = new ASN1InputStream(in).readObject();
        if (obj == null) {
            throw new IOException("No SubjectPublicKeyInfo in stream");
        }
        decodePublicKeyInfo(obj.getEncoded("DER"));
    }

    public PublicKeyInfo(byte[] encoded) throws InvalidKeyException {
        decodePublicKeyInfo(encoded);
    }

    private void decodePublicKeyInfo(byte[] encoded) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(encoded);
            public_key_algorithm = new AlgorithmID(DerCoder.decode(spki.getAlgorithm().getEncoded("DER")));
            encodedPublicKeyInfo = spki.getEncoded("DER");
            decode(spki.getPublicKeyData().getBytes());
        } catch (InvalidKeyException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidKeyException("Invalid SubjectPublicKeyInfo: " + e.getMessage());
        }
    }

    /**
     * Builds the SubjectPublicKeyInfo from {@link #public_key_algorithm} and {@link #encode()}.
     * Subclasses call this after setting up a key from its values.
     */
    protected void createPublicKeyInfo() {
        try {
            AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(DerCoder.encode(public_key_algorithm.toASN1Object()));
            encodedPublicKeyInfo = new SubjectPublicKeyInfo(algorithm, encode()).getEncoded("DER");
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encode SubjectPublicKeyInfo: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes the contents of the subjectPublicKey BIT STRING.
     */
    protected abstract void decode(byte[] publicKey) throws InvalidKeyException;

    /**
     * Returns the contents of the subjectPublicKey BIT STRING.
     */
    public abstract byte[] encode();

    /**
     * Returns the algorithm identifier of this key.
     */
    public AlgorithmID getAlgorithmID() {
        return public_key_algorithm;
    }

    /**
     * Returns the SubjectPublicKeyInfo as ASN.1 object.
     */
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode SubjectPublicKeyInfo: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the DER encoded SubjectPublicKeyInfo.
     */
    public byte[] getEncoded() {
        if (encodedPublicKeyInfo == null) {
            createPublicKeyInfo();
        }
        return encodedPublicKeyInfo.clone();
    }

    public String getFormat() {
        return "X.509";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PublicKey)) {
            return false;
        }
        return Arrays.equals(getEncoded(), ((PublicKey) obj).getEncoded());
    }

    public int hashCode() {
        return Arrays.hashCode(getEncoded());
    }
}
