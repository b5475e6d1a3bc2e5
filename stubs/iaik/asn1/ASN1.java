// Replacement of the absent toolkit class iaik.asn1.ASN1, written from its callers in this tree.
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An ASN.1 object together with its encoding.
 */
public class ASN1 {

    private ASN1Object object;
    private byte[] encoding;

    public ASN1(ASN1Object object) throws CodingException {
        this.object = object;
        this.encoding = DerCoder.encode(object);
    }

    public ASN1(byte[] encoding) throws CodingException {
        this.object = DerCoder.decode(encoding);
        this.encoding = encoding.clone();
    }

    /** Reads one encoded object from the stream. */
    public ASN1(InputStream is) throws CodingException, IOException {
        if (is == null) {
            throw new CodingException("No input stream");
        }
        this.object = DerCoder.decode(is);
        this.encoding = DerCoder.encode(object);
    }

    public ASN1Object toASN1Object() {
        return object;
    }

    public byte[] toByteArray() {
        return encoding.clone();
    }

    public int countComponents() {
        return object.countComponents();
    }

    public ASN1Object getComponentAt(int index) throws CodingException {
        return object.getComponentAt(index);
    }

    /** Returns the SHA-1 hash of the encoding. */
    public byte[] fingerprint() {
        try {
            return MessageDigest.getInstance("SHA-1").digest(encoding);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return object.toString();
    }
}
