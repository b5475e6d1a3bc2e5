/*
 * Runs the checker that UniOCSPFactory returns against LocalPki. The PKI's CA, signer, revoked and
 * OCSP certificates and its responder are started once for the class, and its settings are placed
 * in system properties. The tests cover live queries, evaluating responses captured earlier
 * through the output-stream argument, error codes when there is no responder URL or the issuer is
 * unknown, and the producedAt kept by OcspResponsesID. issue makes certificates under the real CA
 * that the responder has no record of, with an AIA pointing at the responder, to get the UNKNOWN
 * answer.
 */
package pl.pelritec.procertum.ocsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import iaik.x509.ocsp.BasicOCSPResponse;
import pelritec.x509.attr.OcspResponsesID;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.x509.EnuRevReq;
import standin.pki.LocalPki;

/**
 * The factory's checker asks the responder named in the certificate's AIA (the local OCSP
 * stand-in) and reports a good, a revoked and an unknown certificate as such; a response given to
 * it is evaluated without asking the responder.
 */
public class UniOCSPTest {

    /**
     * Shared by every test and by issue, which reads the responder URL from it; set in startPki
     * and torn down in stopPki.
     */
    private static LocalPki pki;

    @BeforeClass
    public static void startPki() throws Exception {
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
        // The PKI's settings become system properties first, and the factory's store manager
        // instance is cleared here and again after the class, so no instance made earlier is
        // reused.
        pki.installSystemProperties();
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    @AfterClass
    public static void stopPki() {
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
        // Removes each system property named in the PKI's settings, so later classes in the same
        // JVM do not see this PKI's configuration.
        for (String key : pki.getSettings().stringPropertyNames()) {
            System.clearProperty(key);
        }
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    /** A certificate the given issuer signs with a serial the local CA never issued, AIA to the responder. */
    private static X509Certificate issue(X509Certificate issuer, PrivateKey issuerKey) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        // Carries the issuer's name and is signed with its key, so the checker can find the
        // issuer; the serial is the current time in milliseconds, unlike the PKI's own serials.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now),
                new Date(now - 3600000L), new Date(now + 86400000L), new X500Name("CN=Nieznany,C=PL"), keys.getPublic());
        // A non-critical AIA with one OCSP access description that holds the responder's URL,
        // where the checker sends its request.
        b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, pki.getOcspUrl()))));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    @Test
    public void goodRevokedAndUnknownCertificates() throws Exception {
        UniOCSP ocsp = UniOCSPFactory.getInstance();
        Date now = new Date();
        // One checker instance gives GOOD and REVOKED for the PKI's own certificates and UNKNOWN
        // for the certificate made by issue.
        assertEquals(UniOCSP.CertStatus.GOOD, ocsp.getOCSPStatus(pki.getSignerCertificate(), now, null, null));
        assertEquals(UniOCSP.CertStatus.REVOKED, ocsp.getOCSPStatus(pki.getRevokedCertificate(), now, null, null));
        X509Certificate unknown = issue(pki.getCaCertificate(), pki.getCaKey());
        assertEquals(UniOCSP.CertStatus.UNKNOWN, ocsp.getOCSPStatus(unknown, now, null, null));
    }

    @Test
    public void statusFromGivenResponses() throws Exception {
        UniOCSP ocsp = UniOCSPFactory.getInstance();
        Date now = new Date();
        ByteArrayOutputStream good = new ByteArrayOutputStream();
        ByteArrayOutputStream revoked = new ByteArrayOutputStream();
        // With a stream as the fourth argument, the response the checker got is written there; the
        // statuses returned here are not checked.
        ocsp.getOCSPStatus(pki.getSignerCertificate(), now, null, good);
        ocsp.getOCSPStatus(pki.getRevokedCertificate(), now, null, revoked);

        // certs, crls and responses are parallel lists, where entry i of crls and responses
        // belongs to certs entry i; the signer gets the good response, the revoked certificate
        // gets the revoked one, and the CA and responder certificates get none.
        List<X509Certificate> certs = Arrays.asList(pki.getSignerCertificate(), pki.getRevokedCertificate(),
                pki.getCaCertificate(), pki.getOcspCertificate());
        List<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
        for (int i = 0; i < certs.size(); i++) {
            crls.add(Collections.<X509CRL>emptyList());
        }
        Collection<byte[]> none = Collections.emptyList();
        // Each captured response is cut down to its BasicOCSPResponse bytes, the form
        // getOCSPStatusOnGivenData takes.
        List<Collection<byte[]>> responses = Arrays.asList(
                Collections.singletonList(OCSPUtils.getBasicOCSPResponseFromBytes(good.toByteArray())),
                Collections.singletonList(OCSPUtils.getBasicOCSPResponseFromBytes(revoked.toByteArray())), none, none);

        Date checked = new Date();
        assertEquals(UniOCSP.CertStatus.GOOD, ocsp.getOCSPStatusOnGivenData(pki.getSignerCertificate(), checked,
                checked, null, EnuRevReq.noCheck, EnuRevReq.noCheck, certs, crls, responses));
        assertEquals(UniOCSP.CertStatus.REVOKED, ocsp.getOCSPStatusOnGivenData(pki.getRevokedCertificate(), checked,
                checked, null, EnuRevReq.noCheck, EnuRevReq.noCheck, certs, crls, responses));

        // a response about another certificate gives no status
        List<Collection<byte[]>> swapped = Arrays.asList(responses.get(1), responses.get(0), none, none);
        // After the swap, the signer's slot holds the revoked certificate's response, which
        // matches no CertID of the signer, so the result is null rather than REVOKED.
        assertNull(ocsp.getOCSPStatusOnGivenData(pki.getSignerCertificate(), checked, checked, null,
                EnuRevReq.noCheck, EnuRevReq.noCheck, certs, crls, swapped));
    }

    @Test
    public void certificatesWithoutResponderOrIssuerRefused() throws Exception {
        UniOCSP ocsp = UniOCSPFactory.getInstance();
        // the responder's own certificate names no responder (id-pkix-ocsp-nocheck)
        try {
            // The responder's certificate has no OCSP URL in an AIA, so an error code comes back
            // instead of a status.
            ocsp.getOCSPStatus(pki.getOcspCertificate(), new Date(), null, null);
            fail("status without a responder address");
        } catch (UniOCSPException e) {
            assertEquals(PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND, e.getErrorCode());
        }
        // the issuer of a certificate of a foreign CA is in no store
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair foreignKeys = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        // A self-signed CA under a name the local PKI does not know; it only signs the checked
        // certificate and is added to no store.
        X500Name foreign = new X500Name("CN=Obce CA,C=PL");
        X509Certificate foreignCa = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                foreign, BigInteger.ONE, new Date(now - 3600000L), new Date(now + 86400000L), foreign,
                foreignKeys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(foreignKeys.getPrivate())));
        try {
            // issue still puts the local responder's URL in the AIA, so this refusal comes from
            // the unknown issuer, not from a missing URL.
            ocsp.getOCSPStatus(issue(foreignCa, foreignKeys.getPrivate()), new Date(), null, null);
            fail("status of a certificate of an unknown CA");
        } catch (UniOCSPException e) {
            assertEquals(PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE, e.getErrorCode());
        }
    }

    @Test
    public void ocspRefKeepsProducedAt() throws Exception {
        TimeZone tz = TimeZone.getDefault();
        // The default zone is set to one that differs from UTC and is restored in finally, so a
        // time handled as local time would show up as a mismatch.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        try {
            ByteArrayOutputStream good = new ByteArrayOutputStream();
            UniOCSPFactory.getInstance().getOCSPStatus(pki.getSignerCertificate(), new Date(), null, good);
            BasicOCSPResponse basic = new BasicOCSPResponse(
                    OCSPUtils.getBasicOCSPResponseFromBytes(good.toByteArray()));
            // producedAt read from the IAIK response and from the OcspResponsesID built on it must
            // be the same instant.
            assertEquals(basic.getProducedAt(), new OcspResponsesID(basic).getProducedAt().getDate());
        } finally {
            TimeZone.setDefault(tz);
        }
    }
}
