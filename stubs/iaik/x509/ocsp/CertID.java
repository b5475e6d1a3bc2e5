// Replacement of the absent toolkit class iaik.x509.ocsp.CertID, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The RFC 6960 CertID: hash algorithm, hash of the issuer's DER encoded name, hash of the
 * issuer's public key (the BIT STRING value of its SubjectPublicKeyInfo) and the serial number.
 */
public class CertID {

    private final String hashAlgorithmOid;
    private final AlgorithmID hashAlgorithm;
    private final byte[] issuerNameHash;
    private final byte[] issuerKeyHash;
    private final BigInteger serialNumber;

    /**
     * Creates a CertID by hashing the issuer name and key with the given algorithm.
     *
     * @exception NoSuchAlgorithmException if the hash algorithm is not available
     */
    public CertID(AlgorithmID hashAlgorithm, Name issuerName, PublicKey issuerKey, BigInteger serialNumber)
            throws NoSuchAlgorithmException {
        this(hashAlgorithm, issuerName.getEncoded(), issuerKey, serialNumber);
    }

    CertID(AlgorithmID hashAlgorithm, byte[] encodedIssuerName, PublicKey issuerKey, BigInteger serialNumber)
            throws NoSuchAlgorithmException {
        this.hashAlgorithm = hashAlgorithm;
        this.hashAlgorithmOid = hashAlgorithm.getAlgorithm().getID();
        MessageDigest md = digest(hashAlgorithmOid);
        this.issuerNameHash = md.digest(encodedIssuerName);
        this.issuerKeyHash = md.digest(keyBits(issuerKey));
        this.serialNumber = serialNumber;
    }

    CertID(org.bouncycastle.asn1.ocsp.CertID certID) {
        this.hashAlgorithmOid = certID.getHashAlgorithm().getAlgorithm().getId();
        AlgorithmID alg;
        try {
            alg = new AlgorithmID(Asn1Bridge.toIaik(certID.getHashAlgorithm()));
        } catch (CodingException ex) {
            alg = new AlgorithmID(new iaik.asn1.ObjectID(hashAlgorithmOid));
        }
        this.hashAlgorithm = alg;
        this.issuerNameHash = certID.getIssuerNameHash().getOctets();
        this.issuerKeyHash = certID.getIssuerKeyHash().getOctets();
        this.serialNumber = certID.getSerialNumber().getValue();
    }

    static MessageDigest digest(String oid) throws NoSuchAlgorithmException {
        try {
            return MessageDigest.getInstance(oid);
        } catch (NoSuchAlgorithmException ex) {
            return MessageDigest.getInstance(oid, Asn1Bridge.provider());
        }
    }

    static byte[] keyBits(PublicKey key) {
        return SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes();
    }

    org.bouncycastle.asn1.ocsp.CertID toBC() {
        AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(hashAlgorithmOid), DERNull.INSTANCE);
        return new org.bouncycastle.asn1.ocsp.CertID(alg, new DEROctetString(issuerNameHash),
            new DEROctetString(issuerKeyHash), new ASN1Integer(serialNumber));
    }

    /** Returns the hash algorithm. */
    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    /** Returns the hash of the issuer name. */
    public byte[] getIssuerNameHash() {
        return issuerNameHash.clone();
    }

    /** Returns the hash of the issuer key. */
    public byte[] getIssuerKeyHash() {
        return issuerKeyHash.clone();
    }

    /** Returns the serial number of the certificate. */
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    String getHashAlgorithmOid() {
        return hashAlgorithmOid;
    }

    public ASN1Object toASN1Object() {
        return Asn1Bridge.toIaik(toBC());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CertID)) {
            return false;
        }
        CertID other = (CertID) obj;
        return hashAlgorithmOid.equals(other.hashAlgorithmOid)
            && Arrays.equals(issuerNameHash, other.issuerNameHash)
            && Arrays.equals(issuerKeyHash, other.issuerKeyHash)
            && serialNumber.equals(other.serialNumber);
    }

    public int hashCode() {
        return serialNumber.hashCode() ^ Arrays.hashCode(issuerKeyHash);
    }

    public String toString() {
        return "CertID: hashAlgorithm=" + hashAlgorithmOid + ", serialNumber=" + serialNumber;
    }
}
