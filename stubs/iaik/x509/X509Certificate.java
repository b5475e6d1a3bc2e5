// Replacement of the absent toolkit class iaik.x509.X509Certificate, written from its callers in this tree.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An X.509 public-key certificate. Parsing, encoding and signature verification are done by the
 * JDK certificate implementation this object wraps; the toolkit view (issuer and subject as
 * {@link Name}, extensions as {@link V3Extension} objects, fingerprints, ASN.1 form) is built on
 * top of it. Any java.security.cert.X509Certificate converts with
 * {@code new X509Certificate(cert.getEncoded())}, and this class is itself one.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    /**
     * The parsed certificate all standard methods delegate to.
     */
    private transient java.security.cert.X509Certificate cert;

    /**
     * Parses a DER (or PEM) encoded certificate.
     */
    public X509Certificate(byte[] encoded) throws CertificateException {
        cert = parse(new ByteArrayInputStream(encoded));
    }

    /**
     * Reads one DER (or PEM) encoded certificate from the stream.
     */
    public X509Certificate(InputStream in) throws IOException, CertificateException {
        if (in instanceof DerInputStream) {
            cert = parse((DerInputStream) in);
        } else {
            cert = parse(in);
        }
    }

    /**
     * Reads the certificate that is the next element of a DER stream.
     */
    public X509Certificate(DerInputStream in) throws IOException, CertificateException {
        cert = parse(in);
    }

    /**
     * Creates a certificate from its ASN.1 form.
     */
    public X509Certificate(ASN1Object obj) throws CertificateException {
        byte[] encoded;
        try {
            encoded = DerCoder.encode(obj);
        } catch (Exception e) {
            throw new CertificateParsingException("Cannot encode certificate: " + e.getMessage());
        }
        cert = parse(new ByteArrayInputStream(encoded));
    }

    private static java.security.cert.X509Certificate parse(DerInputStream in) throws IOException, CertificateException {
        byte[] encoded;
        try {
            encoded = DerCoder.encode(DerCoder.decode(in));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateParsingException("Cannot decode certificate: " + e.getMessage());
        }
        return parse(new ByteArrayInputStream(encoded));
    }

    private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
        return (java.security.cert.X509Certificate) certificateFactory().generateCertificate(in);
    }

    /**
     * The X.509 factory of the JDK (Bouncy Castle's where the JDK one is unavailable). It is asked
     * for by provider so that a provider handing out this class is never used for parsing.
     */
    static CertificateFactory certificateFactory() throws CertificateException {
        try {
            return CertificateFactory.getInstance("X.509", "SUN");
        } catch (NoSuchProviderException e) {
            return CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
        }
    }

    // ---------------------------------------------------------------- toolkit methods

    /**
     * Returns the extension with the given OID, decoded into its registered implementation.
     *
     * @return the extension, or null if the certificate does not contain it
     * @exception X509ExtensionInitException if the extension value cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.getExtension(cert, oid);
    }

    /**
     * Returns all extensions of this certificate, critical ones first.
     */
    public Enumeration listExtensions() throws X509ExtensionInitException {
        return X509Extensions.listExtensions(cert);
    }

    public boolean hasExtensions() {
        Set<String> critical = cert.getCriticalExtensionOIDs();
        Set<String> nonCritical = cert.getNonCriticalExtensionOIDs();
        return (critical != null && !critical.isEmpty()) || (nonCritical != null && !nonCritical.isEmpty());
    }

    /**
     * Returns the SHA-1 hash of the DER encoding.
     */
    public byte[] getFingerprintSHA() {
        return fingerprint("SHA-1");
    }

    /**
     * Returns the MD5 hash of the DER encoding.
     */
    public byte[] getFingerprint() {
        return fingerprint("MD5");
    }

    private byte[] fingerprint(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(toByteArray());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " not available", e);
        }
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] toByteArray() {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Returns the certificate as ASN.1 object.
     */
    public ASN1Object toASN1Object() {
        try {
            return DerCoder.decode(toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decode own encoding: " + e.getMessage(), e);
        }
    }

    /**
     * Verifies the signature with the certificate's own public key (self-signed certificates).
     */
    public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(cert.getPublicKey());
    }

    /**
     * Returns the issuer as {@link Name}.
     */
    public Principal getIssuerDN() {
        try {
            return new Name(cert.getIssuerX500Principal().getEncoded());
        } catch (CodingException e) {
            throw new IllegalStateException("Cannot decode name: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the subject as {@link Name}.
     */
    public Principal getSubjectDN() {
        try {
            return new Name(cert.getSubjectX500Principal().getEncoded());
        } catch (CodingException e) {
            throw new IllegalStateException("Cannot decode name: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- java.security.cert.X509Certificate

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(date);
    }

    public int getVersion() {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature() {
        return cert.getSignature();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public void verify(PublicKey key, Provider sigProvider) throws CertificateException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        cert.verify(key, sigProvider);
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }

    public String toString() {
        return cert.toString();
    }
}
