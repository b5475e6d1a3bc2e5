/*
 * Holds the raw key identifier bytes of the extension. init re-encodes the given object with
 * DerCoder and lets Bouncy Castle's SubjectKeyIdentifier extract the OCTET STRING contents.
 * toASN1Object wraps the bytes in a DEROctetString and decodes that DER back into an ASN1Object.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

/**
 * The SubjectKeyIdentifier extension: an OCTET STRING identifying the certified public key.
 */
public class SubjectKeyIdentifier extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

    /**
     * Null until the constructor or init sets it; toString then yields an empty string.
     */
    private byte[] keyIdentifier;

    public SubjectKeyIdentifier() {
    }

    public SubjectKeyIdentifier(byte[] keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            keyIdentifier = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(DerCoder.encode(obj)).getKeyIdentifier();
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid SubjectKeyIdentifier: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            return DerCoder.decode(new DEROctetString(keyIdentifier).getEncoded());
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode SubjectKeyIdentifier: " + e.getMessage());
        }
    }

    /**
     * Returns the key identifier.
     */
    public byte[] get() {
        // Returns the stored array itself, not a copy.
        return keyIdentifier;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        // Lowercase hex with no separators, e.g. the bytes 0x0a 0xff print as "0aff".
        return (keyIdentifier == null) ? "" : Hex.toHexString(keyIdentifier);
    }
}
