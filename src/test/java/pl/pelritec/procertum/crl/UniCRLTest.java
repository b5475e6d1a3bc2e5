/*
 * Tests the shared UniCRL module from UniCRLFactory against a LocalPki that is started once for
 * the class in a temporary directory. Its settings are installed as system properties and the
 * store manager singleton is reset so that the manager picks up the local CA. The module caches
 * CRLs, so resetCRLs runs both before and after the class. The cases are: status from the CRL
 * fetched through the distribution point, a cached CRL kept until reset, status from CRLs supplied
 * by the caller through verifyCertificateOnGivenData, and a match on the second of two
 * distribution points. keptCrlUsedUntilReset revokes the signer2 certificate for the rest of the
 * class, and the other tests here do not use that certificate.
 */
package pl.pelritec.procertum.crl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.x509.EnuRevReq;
import standin.pki.LocalPki;

/**
 * The factory's CRL module fetches the CRL named in the certificate's distribution point (the local
 * CRL stand-in) and reports a good and a revoked certificate as such, keeps the CRL until reset, and
 * decides from given CRLs alone, refusing one signed by another key.
 */
public class UniCRLTest {

    /**
     * One PKI shared by every test in the class. It is started in startPki and stopped in stopPki.
     */
    private static LocalPki pki;
    /**
     * Set one minute before the PKI starts, so it precedes everything the PKI issues. It is passed
     * as the fourth date argument of verifyCertificateOnGivenData.
     */
    private static Date started;

    /**
     * The order matters: the PKI is started, its settings are installed, and only then is the
     * store manager reset so that it reads them.
     */
    @BeforeClass
    public static void startPki() throws Exception {
        started = new Date(System.currentTimeMillis() - 60000L);
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
        pki.installSystemProperties();
        UniCertificateStoreManagerFactory.setInstance(null);
        // the module is shared: drop CRLs an earlier local CA of the same address left in it
        UniCRLFactory.getInstance().resetCRLs();
    }

    /**
     * Stops the PKI, deletes its files and clears each system property it set, so later test
     * classes start without this CA's settings.
     */
    @AfterClass
    public static void stopPki() throws Exception {
        // later tests must not meet this CA's CRLs under the same address
        UniCRLFactory.getInstance().resetCRLs();
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
        for (String key : pki.getSettings().stringPropertyNames()) {
            System.clearProperty(key);
        }
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    @Test
    public void goodAndRevokedCertificates() throws Exception {
        UniCRL crl = UniCRLFactory.getInstance();
        // now is the checking time and pathDate lies one minute earlier.
        Date now = new Date();
        // the CRL is signed at the request, so it is issued after a path dated a minute ago
        Date pathDate = new Date(now.getTime() - 60000L);
        Collection<X509CRL> used = new ArrayList<X509CRL>();
        // The fourth argument collects the CRLs consulted. Exactly one is expected, issued by the
        // local CA. The revoked check below passes null instead of a collection.
        assertEquals(CertStatus.VALID, crl.verifyCertificate(pki.getSignerCertificate(), now, pathDate, used));
        assertEquals(1, used.size());
        assertEquals(pki.getCaCertificate().getSubjectX500Principal(), used.iterator().next().getIssuerX500Principal());
        assertEquals(CertStatus.REVOKED, crl.verifyCertificate(pki.getRevokedCertificate(), now, pathDate, null));
    }

    /**
     * The first check fetches and keeps the CRL. After the revocation and a one-second wait, the
     * next check still answers from the kept CRL, and only resetCRLs makes the module fetch a new
     * one that lists the revocation.
     */
    @Test
    public void keptCrlUsedUntilReset() throws Exception {
        UniCRL crl = UniCRLFactory.getInstance();
        Date pathDate = new Date(System.currentTimeMillis() - 60000L);
        X509Certificate cert = pki.getSigner2Certificate();
        assertEquals(CertStatus.VALID, crl.verifyCertificate(cert, new Date(), pathDate, null));
        pki.revoke(cert, CRLReason.keyCompromise);
        Thread.sleep(1000);
        // the CRL fetched before the revocation is still current
        assertEquals(CertStatus.VALID, crl.verifyCertificate(cert, new Date(), pathDate, null));
        crl.resetCRLs();
        assertEquals(CertStatus.REVOKED, crl.verifyCertificate(cert, new Date(), pathDate, null));
    }

    /**
     * Each of crls and bytes has one entry per certificate in certs, in the same order. The signer
     * and the revoked certificate are both given the CA's CRL, while the CA certificate at the end
     * is given none.
     */
    @Test
    public void statusFromGivenCrlsAndForeignSignatureRefused() throws Exception {
        UniCRL crl = UniCRLFactory.getInstance();
        // Reads ca.crl, which the PKI wrote to its directory, as a CRL object.
        X509CRL caCrl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                new ByteArrayInputStream(Files.readAllBytes(new File(pki.getDirectory(), "ca.crl").toPath())));
        List<X509Certificate> certs = Arrays.asList(pki.getSignerCertificate(), pki.getRevokedCertificate(),
                pki.getCaCertificate());
        Collection<X509CRL> none = Collections.emptyList();
        Collection<byte[]> noBytes = Collections.emptyList();
        List<Collection<X509CRL>> crls = Arrays.asList(Collections.singleton(caCrl), Collections.singleton(caCrl), none);
        List<Collection<byte[]>> bytes = Arrays.asList(noBytes, noBytes, noBytes);
        Date now = new Date();
        // now is passed for both time arguments, and started is the date set before the PKI began.
        assertEquals(CertStatus.VALID, crl.verifyCertificateOnGivenData(pki.getSignerCertificate(), now, now, started,
                EnuRevReq.CRL, EnuRevReq.noCheck, certs, crls, bytes));
        assertEquals(CertStatus.REVOKED, crl.verifyCertificateOnGivenData(pki.getRevokedCertificate(), now, now, started,
                EnuRevReq.CRL, EnuRevReq.noCheck, certs, crls, bytes));

        // the same issuer name and contents, signed by a key that is not the CA's
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        // The CRL gets the CA's issuer name, a next update one day (86400000 ms) ahead and one
        // keyCompromise entry for serial 1. It is signed with a freshly generated key, so only its
        // signature differs from a CA CRL.
        X509v2CRLBuilder b = new X509v2CRLBuilder(
                X500Name.getInstance(pki.getCaCertificate().getSubjectX500Principal().getEncoded()), new Date());
        b.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
        b.addCRLEntry(BigInteger.ONE, new Date(), CRLReason.keyCompromise);
        X509CRL forged = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kpg.generateKeyPair().getPrivate())).getEncoded()));
        // The foreign CRL fills the signer's slot and the other two slots are empty. The expected
        // result is an UNDETERMINED exception rather than a status of VALID or REVOKED.
        List<Collection<X509CRL>> forgedCrls = Arrays.asList(Collections.singleton(forged), none, none);
        try {
            crl.verifyCertificateOnGivenData(pki.getSignerCertificate(), now, now, started, EnuRevReq.CRL,
                    EnuRevReq.noCheck, certs, forgedCrls, bytes);
            fail("status taken from a CRL of another key");
        } catch (UniCRLStatusUNDETERMINEDException e) {
            assertEquals(PKIErrorCode.UNI_CRL_STATUS_UNDETERMINED, e.getErrorCode());
        }
    }

    @Test
    public void crlMatchingSecondDistributionPoint() throws Exception {
        // Two distribution points: the first does not match the CRL below, and the second names
        // the HTTP location that the CRL's issuingDistributionPoint also names.
        GeneralNames other = new GeneralNames(
                new GeneralName(GeneralName.uniformResourceIdentifier, "ldap://ldap.example/cn=ca?certificateRevocationList"));
        GeneralNames http = new GeneralNames(
                new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.example/ca.crl"));
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        long now = System.currentTimeMillis();
        // Issued directly by the local CA's key. The serial is the current time in milliseconds,
        // and the validity runs from one hour back to one day ahead.
        JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(
                pki.getCaCertificate(), BigInteger.valueOf(now), new Date(now - 3600000L), new Date(now + 86400000L),
                new X500Name("CN=Dwa punkty,C=PL"), kpg.generateKeyPair().getPublic());
        cb.addExtension(Extension.cRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[] {
                        new DistributionPoint(new DistributionPointName(other), null, null),
                        new DistributionPoint(new DistributionPointName(http), null, null)}));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.getCaKey())));
        X509v2CRLBuilder b = new X509v2CRLBuilder(
                X500Name.getInstance(pki.getCaCertificate().getSubjectX500Principal().getEncoded()), new Date());
        b.setNextUpdate(new Date(now + 86400000L));
        // The critical issuingDistributionPoint carries the same HTTP name as the certificate's
        // second point.
        b.addExtension(Extension.issuingDistributionPoint, true,
                new IssuingDistributionPoint(new DistributionPointName(http), false, false));
        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.getCaKey())).getEncoded()));
        // The CRL has no entries, so VALID is expected once it is accepted for the second
        // distribution point. The CA, at index 1, is given no CRLs.
        List<X509Certificate> certs = Arrays.asList(cert, pki.getCaCertificate());
        Collection<X509CRL> none = Collections.emptyList();
        Collection<byte[]> noBytes = Collections.emptyList();
        Date d = new Date();
        assertEquals(CertStatus.VALID, UniCRLFactory.getInstance().verifyCertificateOnGivenData(cert, d, d, started,
                EnuRevReq.CRL, EnuRevReq.noCheck, certs, Arrays.asList(Collections.singleton(crl), none),
                Arrays.asList(noBytes, noBytes)));
    }
}
