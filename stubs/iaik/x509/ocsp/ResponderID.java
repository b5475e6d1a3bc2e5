// Replacement of the absent toolkit class iaik.x509.ocsp.ResponderID, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * The RFC 6960 ResponderID CHOICE: byName [1] Name, or byKey [2] KeyHash (SHA-1 of the
 * responder's public key BIT STRING value).
 */
public class ResponderID {

    private Name name;
    private byte[] keyHash;

    /** Creates a ResponderID identifying the responder by name. */
    public ResponderID(Name name) {
        if (name == null) {
            throw new NullPointerException("name must not be null");
        }
        this.name = name;
    }

    /** Creates a ResponderID identifying the responder by the SHA-1 hash of its key. */
    public ResponderID(byte[] keyHash) {
        if (keyHash == null) {
            throw new NullPointerException("keyHash must not be null");
        }
        this.keyHash = keyHash.clone();
    }

    /** Decodes a ResponderID from its (tagged) ASN.1 form. */
    public ResponderID(ASN1Object obj) throws CodingException {
        this(org.bouncycastle.asn1.ocsp.ResponderID.getInstance(Asn1Bridge.toBC(obj)));
    }

    ResponderID(org.bouncycastle.asn1.ocsp.ResponderID id) throws CodingException {
        try {
            if (id.getName() != null) {
                name = new Name(Asn1Bridge.der(id.getName()));
            } else {
                keyHash = id.getKeyHash();
            }
        } catch (IllegalArgumentException ex) {
            throw new CodingException("Invalid ResponderID: " + ex.getMessage(), ex);
        }
        if (name == null && keyHash == null) {
            throw new CodingException("Invalid ResponderID");
        }
    }

    /** Returns true if the responder is identified by name. */
    public boolean byName() {
        return name != null;
    }

    /** Returns the responder name, or null if identified by key. */
    public Name getName() {
        return name;
    }

    /** Returns the key hash, or null if identified by name. */
    public byte[] getKeyHash() {
        return (keyHash == null) ? null : keyHash.clone();
    }

    org.bouncycastle.asn1.ocsp.ResponderID toBC() {
        if (name != null) {
            return new org.bouncycastle.asn1.ocsp.ResponderID(X500Name.getInstance(name.getEncoded()));
        }
        return new org.bouncycastle.asn1.ocsp.ResponderID(new org.bouncycastle.asn1.DEROctetString(keyHash));
    }

    /** Returns the tagged ASN.1 form ([1] Name or [2] OCTET STRING). */
    public ASN1Object toASN1Object() {
        return Asn1Bridge.toIaik(toBC());
    }

    /** Checks whether this ResponderID identifies the holder of the given certificate. */
    boolean identifies(java.security.cert.X509Certificate cert) {
        if (name != null) {
            return X500Name.getInstance(name.getEncoded()).equals(
                X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(CertID.keyBits(cert.getPublicKey()));
            return Arrays.equals(hash, keyHash);
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ResponderID)) {
            return false;
        }
        ResponderID other = (ResponderID) obj;
        return (name != null) ? name.equals(other.name) : Arrays.equals(keyHash, other.keyHash);
    }

    public int hashCode() {
        return (name != null) ? name.hashCode() : Arrays.hashCode(keyHash);
    }

    public String toString() {
        return (name != null) ? "byName: " + name.getName() : "byKey: " + org.bouncycastle.util.encoders.Hex.toHexString(keyHash);
    }
}
