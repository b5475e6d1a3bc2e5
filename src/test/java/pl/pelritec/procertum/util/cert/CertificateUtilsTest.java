/*
 * Builds a self-signed CA certificate with a fresh 2048-bit RSA key, a fixed serial and five
 * extensions. The test checks that the IAIK form reports every value as Bouncy Castle wrote it,
 * verifies only with the issuing key, and re-encodes to a JDK certificate equal to the one it came
 * from. A second test builds a certificate whose policy carries a UTF-8 user notice and reads the
 * notice text back through CertificateInfoUtil. createCaCertificate and the assertions share
 * CRL_URL and SERIAL, so changing either constant keeps them in step.
 */
package pl.pelritec.procertum.util.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DisplayText;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * A certificate made by Bouncy Castle is converted with {@link CertificateUtils#convert} and read
 * through the toolkit certificate and extension classes.
 */
public class CertificateUtilsTest {

    /**
     * Written as the only URI of the CRL distribution point and expected back as the only entry.
     */
    private static final String CRL_URL = "http://crl.example.com/test-ca.crl";

    /**
     * Used as the serial of both certificates, and compared after conversion.
     */
    private static final BigInteger SERIAL = new BigInteger("1234ABCD5678", 16);

    @Test
    public void convertedCertificateShowsSubjectSerialExtensionsAndVerifies() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.generateKeyPair();
        X509Certificate bcCert = createCaCertificate(keyPair);

        iaik.x509.X509Certificate cert = CertificateUtils.convert(bcCert);

        // Converting a certificate that is already in IAIK form returns the same object rather
        // than a copy.
        assertSame(cert, CertificateUtils.convert(cert));
        assertEquals(SERIAL, cert.getSerialNumber());
        // The IAIK subject DN is a Name, so single attributes can be read by object ID.
        Name subject = (Name) cert.getSubjectDN();
        assertEquals("Test CA", subject.getRDN(ObjectID.commonName));
        assertEquals("Example", subject.getRDN(ObjectID.organization));
        assertEquals(bcCert.getSubjectX500Principal(), cert.getSubjectX500Principal());

        // getExtension returns the IAIK class for the OID, so a cast reaches its typed accessors.
        KeyUsage keyUsage = (KeyUsage) cert.getExtension(KeyUsage.oid);
        assertTrue(keyUsage.isCritical());
        assertTrue(keyUsage.isSet(KeyUsage.keyCertSign));
        assertTrue(keyUsage.isSet(KeyUsage.cRLSign));
        assertFalse(keyUsage.isSet(KeyUsage.nonRepudiation));
        assertFalse(keyUsage.isSet(KeyUsage.digitalSignature));
        // The boolean-array form must match the JDK's getKeyUsage bit for bit.
        assertTrue(Arrays.equals(bcCert.getKeyUsage(), cert.getKeyUsage()));

        iaik.x509.extensions.BasicConstraints basicConstraints =
            (iaik.x509.extensions.BasicConstraints) cert.getExtension(iaik.x509.extensions.BasicConstraints.oid);
        assertTrue(basicConstraints.ca());
        // BasicConstraints(0) in createCaCertificate marks a CA with path length zero, read back
        // here as 0.
        assertEquals(0, basicConstraints.getPathLenConstraint());

        CRLDistributionPoints cdp = (CRLDistributionPoints) cert.getExtension(CRLDistributionPoints.oid);
        assertFalse(cdp.isCritical());
        Enumeration dps = cdp.getDistributionPoints();
        // Exactly one distribution point is expected, and it must carry exactly one URI.
        DistributionPoint dp = (DistributionPoint) dps.nextElement();
        assertArrayEquals(new String[] {CRL_URL}, dp.getDistributionPointNameURIs());
        assertFalse(dps.hasMoreElements());

        SubjectKeyIdentifier ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
        AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
        assertNotNull(ski.get());
        // Both identifiers are derived from the same public key in createCaCertificate, so the
        // self-signed certificate's authority key ID equals its subject key ID.
        assertArrayEquals(ski.get(), aki.getKeyIdentifier());

        cert.verify();
        cert.verify(keyPair.getPublic());
        try {
            // A new key pair from the same generator must make verification throw
            // SignatureException.
            cert.verify(kpg.generateKeyPair().getPublic());
            fail("signature verified with a foreign key");
        } catch (SignatureException e) {
            // expected
        }

        // Re-parsing the IAIK encoding with the JDK factory shows that conversion kept the DER
        // bytes.
        X509Certificate back = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        assertEquals(bcCert, back);
        // Equality holds across the two classes because java.security.cert.Certificate compares
        // encoded forms.
        assertEquals(back, cert);
    }

    @Test
    public void userNoticeTextInUtf8IsRead() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keyPair = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Notice,C=PL");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, SERIAL,
            new Date(System.currentTimeMillis() - 60000L), new Date(System.currentTimeMillis() + 86400000L),
            name, keyPair.getPublic());
        // The notice reference has an empty list of notice numbers, and the explicit text is a
        // UTF8String.
        UserNotice notice = new UserNotice(new NoticeReference("Example", new ASN1EncodableVector()),
            new DisplayText(DisplayText.CONTENT_TYPE_UTF8STRING, "Certyfikat kwalifikowany"));
        // A non-critical certificatePolicies extension with one policy and a single user-notice
        // qualifier.
        builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
            new ASN1ObjectIdentifier("1.2.3.4"), new DERSequence(new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, notice)))));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        // The helper must return the notice's explicit text, not the organization in its notice
        // reference.
        assertEquals("Certyfikat kwalifikowany", CertificateInfoUtil.getPolicyQualifierUserNotice(cert));
    }

    /**
     * Subject and issuer are the same name and the certificate is signed with its own private key.
     * It is valid from one minute ago until 86400000 ms (24 hours) from now.
     */
    private static X509Certificate createCaCertificate(KeyPair keyPair) throws Exception {
        X500Name name = new X500Name("CN=Test CA,O=Example,C=PL");
        Date notBefore = new Date(System.currentTimeMillis() - 60000L);
        Date notAfter = new Date(System.currentTimeMillis() + 86400000L);
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
            name, SERIAL, notBefore, notAfter, name, keyPair.getPublic());
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Only keyCertSign and cRLSign are set, so nonRepudiation and digitalSignature stay clear,
        // as the test expects.
        builder.addExtension(Extension.keyUsage, true, new org.bouncycastle.asn1.x509.KeyUsage(
            org.bouncycastle.asn1.x509.KeyUsage.keyCertSign | org.bouncycastle.asn1.x509.KeyUsage.cRLSign));
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
        DistributionPointName dpName = new DistributionPointName(
            new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL)));
        // The distribution point carries a name only; its reasons and CRL issuer are null.
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
            new org.bouncycastle.asn1.x509.DistributionPoint[] {
                new org.bouncycastle.asn1.x509.DistributionPoint(dpName, null, null)}));
        builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keyPair.getPublic()));
        builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(keyPair.getPublic()));
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }
}
