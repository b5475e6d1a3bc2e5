// Replacement of the absent toolkit class iaik.x509.X509CRL, written from its callers in this tree.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;

/**
 * An X.509 certificate revocation list. Parsing, encoding and signature verification are done by
 * the JDK CRL implementation this object wraps; entries are handed out as
 * {@link RevokedCertificate} and extensions as {@link V3Extension} objects.
 */
public class X509CRL extends java.security.cert.X509CRL {

    /**
     * The parsed CRL all standard methods delegate to.
     */
    private java.security.cert.X509CRL crl;

    /**
     * Parses a DER (or PEM) encoded CRL.
     */
    public X509CRL(byte[] encoded) throws CRLException {
        crl = parse(encoded);
    }

    /**
     * Creates a CRL from its ASN.1 form.
     */
    public X509CRL(ASN1Object obj) throws CRLException {
        byte[] encoded;
        try {
            encoded = DerCoder.encode(obj);
        } catch (Exception e) {
            throw new CRLException("Cannot encode CRL: " + e.getMessage());
        }
        crl = parse(encoded);
    }

    private static java.security.cert.X509CRL parse(byte[] encoded) throws CRLException {
        try {
            return (java.security.cert.X509CRL) X509Certificate.certificateFactory().generateCRL(new ByteArrayInputStream(encoded));
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- toolkit methods

    /**
     * Returns the CRL extension with the given OID, decoded into its registered implementation.
     *
     * @return the extension, or null if the CRL does not contain it
     * @exception X509ExtensionInitException if the extension value cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.getExtension(crl, oid);
    }

    /**
     * Returns all CRL extensions, critical ones first.
     */
    public Enumeration listExtensions() throws X509ExtensionInitException {
        return X509Extensions.listExtensions(crl);
    }

    /**
     * Returns the entry for the given certificate, or null if it is not listed. For an indirect CRL
     * the certificate issuer of the entry has to match as well.
     */
    public RevokedCertificate containsCertificate(java.security.cert.X509Certificate cert) {
        X509CRLEntry entry = crl.getRevokedCertificate(cert);
        return (entry == null) ? null : new RevokedCertificate(entry);
    }

    /**
     * Tells whether the IssuingDistributionPoint extension marks this CRL as indirect.
     */
    public boolean isIndirectCRL() {
        byte[] wrapped = crl.getExtensionValue("2.5.29.28");
        if (wrapped == null) {
            return false;
        }
        try {
            return IssuingDistributionPoint.getInstance(ASN1OctetString.getInstance(wrapped).getOctets()).isIndirectCRL();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] toByteArray() {
        try {
            return crl.getEncoded();
        } catch (CRLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Returns the CRL as ASN.1 object.
     */
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode own encoding: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the issuer as {@link Name}.
     */
    public Principal getIssuerDN() {
        try {
            return new Name(crl.getIssuerX500Principal().getEncoded());
        } catch (CodingException e) {
            throw new IllegalStateException("Cannot decode name: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- java.security.cert.X509CRL

    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    public void verify(PublicKey key, Provider sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        crl.verify(key, sigProvider);
    }

    public int getVersion() {
        return crl.getVersion();
    }

    public X500Principal getIssuerX500Principal() {
        return crl.getIssuerX500Principal();
    }

    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        X509CRLEntry entry = crl.getRevokedCertificate(serialNumber);
        return (entry == null) ? null : new RevokedCertificate(entry);
    }

    public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate certificate) {
        return containsCertificate(certificate);
    }

    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        Set<? extends X509CRLEntry> entries = crl.getRevokedCertificates();
        if (entries == null) {
            return null;
        }
        Set<RevokedCertificate> result = new HashSet<RevokedCertificate>();
        for (X509CRLEntry entry : entries) {
            result.add(new RevokedCertificate(entry));
        }
        return result;
    }

    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    public byte[] getSignature() {
        return crl.getSignature();
    }

    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }

    public String toString() {
        return crl.toString();
    }
}
