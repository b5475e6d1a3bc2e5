/*
 * Runs the factory's certification-path verifier against a LocalPki whose settings are installed
 * as system properties, once online and once on data gathered in advance. The online test verifies
 * the signer with every EnuRevReq value and expects each of the four checking choices to refuse
 * the revoked certificate. The gathered-data test collects certificates, CRLs and OCSP responses
 * from one online check, adds entries for the revoked certificate, turns each response into its
 * basic form and repeats the checks on those lists. Both tests expect a path to a locally made
 * root to fail in the certificate-store manager. UniCRLFactory's shared CRLs are reset before and
 * after the class.
 */
package pl.pelritec.procertum.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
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
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.ocsp.OCSPUtils;
import pl.pelritec.procertum.ocsp.UniOCSPFactory;
import standin.pki.LocalPki;

/**
 * The factory's verifier checks the path of the local CA's signer with each revocation choice,
 * asking the OCSP and CRL stand-ins or deciding from the data gathered from them; a revoked end
 * certificate and a path to an untrusted root are refused.
 */
public class UniX509Test {

    /**
     * The revocation choices that must refuse the revoked certificate; the loops over
     * EnuRevReq.values() also include choices that do not.
     */
    private static final EnuRevReq[] CHECKS = {EnuRevReq.OCSP, EnuRevReq.CRL, EnuRevReq.CRL_OCSP, EnuRevReq.OCSP_CRL};

    private static LocalPki pki;
    /**
     * Set one minute before the PKI starts and passed as the last date to every check on gathered
     * data.
     */
    private static Date started;

    @BeforeClass
    public static void startPki() throws Exception {
        started = new Date(System.currentTimeMillis() - 60000L);
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
        pki.installSystemProperties();
        // Clearing the shared manager instance keeps one built under other settings from being
        // reused by this class.
        UniCertificateStoreManagerFactory.setInstance(null);
        // the CRL module is shared: drop CRLs an earlier local CA of the same address left in it
        UniCRLFactory.getInstance().resetCRLs();
    }

    @AfterClass
    public static void stopPki() throws Exception {
        // later tests must not meet this CA's CRLs under the same address
        UniCRLFactory.getInstance().resetCRLs();
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
        // Removes every key held in the PKI settings from the system properties, undoing
        // installSystemProperties for later classes.
        for (String key : pki.getSettings().stringPropertyNames()) {
            System.clearProperty(key);
        }
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    /**
     * Makes a self-signed CA root with a new key and a user certificate signed by it, with serials
     * 1 and 10, valid from an hour ago until a day from now. It returns them end certificate
     * first, then the root.
     */
    private static X509Certificate[] foreignPath() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair rootKeys = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name rootName = new X500Name("CN=Obce Root CA,C=PL");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(rootName, BigInteger.ONE,
                new Date(now - 3600000L), new Date(now + 86400000L), rootName, rootKeys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        JcaContentSignerBuilder signer = new JcaContentSignerBuilder("SHA256withRSA");
        X509Certificate root = new JcaX509CertificateConverter().getCertificate(b.build(signer.build(rootKeys.getPrivate())));
        X509Certificate user = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                rootName, BigInteger.TEN, new Date(now - 3600000L), new Date(now + 86400000L),
                new X500Name("CN=Obcy,C=PL"), kpg.generateKeyPair().getPublic()).build(signer.build(rootKeys.getPrivate())));
        return new X509Certificate[] {user, root};
    }

    @Test
    public void pathVerifiedOnlineWithEachChoice() throws Exception {
        // One minute in the past; passed as the last date of every online check.
        Date pathDate = new Date(System.currentTimeMillis() - 60000L);
        // Every choice, including the ones that check nothing, must accept the signer's path.
        for (EnuRevReq req : EnuRevReq.values()) {
            UniX509Factory.getInstance().verifyCertificationPath(pki.getSignerCertificate(), req, EnuRevReq.noCheck,
                    new Date(), pathDate);
        }
        for (EnuRevReq req : CHECKS) {
            try {
                UniX509Factory.getInstance().verifyCertificationPath(pki.getRevokedCertificate(), req,
                        EnuRevReq.noCheck, new Date(), pathDate);
                fail("revoked certificate passed with " + req);
            } catch (UniX509StatusException e) {
                // Online, the method named first sets the code: CRL and CRL_OCSP give the CRL
                // code, OCSP and OCSP_CRL the OCSP code. For example, CRL_OCSP expects
                // UNI_X509_CRL_STATUS_REVOKED.
                assertEquals(req.toString(), req == EnuRevReq.CRL || req == EnuRevReq.CRL_OCSP
                        ? PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED : PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED,
                        e.getErrorCode());
            }
        }
        // without a status check the revocation is not looked at
        UniX509Factory.getInstance().verifyCertificationPath(pki.getRevokedCertificate(), EnuRevReq.noCheck,
                EnuRevReq.noCheck, new Date(), pathDate);
        try {
            // Only the user certificate of the foreign pair is passed, and the refusal is expected
            // from the certificate-store manager rather than as a status exception.
            UniX509Factory.getInstance().verifyCertificationPath(foreignPath()[0], EnuRevReq.noCheck,
                    EnuRevReq.noCheck, new Date(), pathDate);
            fail("path to an untrusted root passed");
        } catch (UniCertificateStoreManagerException e) {
            // expected
        }
    }

    @Test
    public void pathVerifiedOnGatheredDataWithEachChoice() throws Exception {
        // gather what the online check with both methods fetches, as the signature verifiers do
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        // crls and responses run in parallel with certs: index i holds the data for certs.get(i).
        List<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
        List<Collection<byte[]>> responses = new ArrayList<Collection<byte[]>>();
        Date pathDate = new Date(System.currentTimeMillis() - 60000L);
        CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(
                pki.getSignerCertificate());
        UniX509Factory.getInstance().verifyCertificationPath(path, EnuRevReq.bothCheck, EnuRevReq.noCheck, new Date(),
                pathDate, certs, crls, responses);
        // The collected certificates equal the built path in the same order, so index 0 of each
        // list belongs to the signer's certificate.
        assertEquals(path.getPath(), certs);
        // The online check with bothCheck left one CRL and one OCSP response for the signer.
        assertEquals(1, crls.get(0).size());
        assertEquals(1, responses.get(0).size());
        // the revoked certificate's statuses, which the online check refuses to hand back
        certs.add(pki.getRevokedCertificate());
        // The revoked certificate shares the CA's CRL, taken from the signer's slot.
        crls.add(crls.get(0));
        // Its OCSP response is fetched directly through fetchOcsp.
        responses.add(Collections.singletonList(fetchOcsp(pki.getRevokedCertificate())));
        // The OCSP responder's certificate gets empty lists, which keeps the three lists the same
        // length.
        certs.add(pki.getOcspCertificate());
        crls.add(Collections.<X509CRL>emptyList());
        responses.add(Collections.<byte[]>emptyList());
        // Replaces each full OCSP response in place with its basic response bytes, the form passed
        // to the checks below.
        for (int i = 0; i < responses.size(); i++) {
            List<byte[]> basic = new ArrayList<byte[]>();
            for (byte[] r : responses.get(i)) {
                basic.add(OCSPUtils.getBasicOCSPResponseFromBytes(r));
            }
            responses.set(i, basic);
        }

        for (EnuRevReq req : EnuRevReq.values()) {
            // Both the verification date and the current date are now, and started is the
            // remaining date.
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData(pki.getSignerCertificate(), req,
                    EnuRevReq.noCheck, new Date(), new Date(), started, certs, crls, responses);
        }
        for (EnuRevReq req : CHECKS) {
            try {
                UniX509Factory.getInstance().verifyCertificationPathOnGivenData(pki.getRevokedCertificate(), req,
                        EnuRevReq.noCheck, new Date(), new Date(), started, certs, crls, responses);
                fail("revoked certificate passed with " + req);
            } catch (UniX509StatusException e) {
                // On gathered data only CRL gives the CRL code, while CRL_OCSP gives the OCSP code
                // like both OCSP choices, unlike the online case above.
                assertEquals(req.toString(), req == EnuRevReq.CRL
                        ? PKIErrorCode.UNI_X509_CRL_STATUS_REVOKED : PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED,
                        e.getErrorCode());
            }
        }
        // the path form takes one pool of CRLs and responses for every certificate
        List<byte[]> pool = new ArrayList<byte[]>(responses.get(0));
        // indexOf finds the revoked certificate's slot, after the path certificates, so the pool
        // holds the signer's responses and the revoked certificate's responses.
        pool.addAll(responses.get(certs.indexOf(pki.getRevokedCertificate())));
        // This form takes one CRL collection and one response pool for the whole path instead of
        // per-certificate lists.
        UniX509Factory.getInstance().verifyCertificationPathOnGivenData(path, EnuRevReq.bothCheck, EnuRevReq.noCheck,
                new Date(), new Date(), started, certs, crls.get(0), pool);
        try {
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData(
                    UniCertificateStoreManagerFactory.getInstance().getCertificationPath(pki.getRevokedCertificate()),
                    EnuRevReq.bothCheck, EnuRevReq.noCheck, new Date(), new Date(), started, certs, crls.get(0), pool);
            fail("revoked path passed on the pooled data");
        } catch (UniX509StatusException e) {
            // With bothCheck on pooled data, the refusal carries the OCSP code.
            assertEquals(PKIErrorCode.UNI_X509_OCSP_STATUS_REVOKED, e.getErrorCode());
        }
        X509Certificate[] foreign = foreignPath();
        try {
            // The foreign pair is passed as the certificates, together with the PKI's CRL and
            // response lists; with noCheck the expected refusal is the untrusted root.
            UniX509Factory.getInstance().verifyCertificationPathOnGivenData(foreign[0], EnuRevReq.noCheck,
                    EnuRevReq.noCheck, new Date(), new Date(), started, Arrays.asList(foreign), crls, responses);
            fail("path to an untrusted root passed");
        } catch (UniCertificateStoreManagerException e) {
            assertEquals(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED, e.getErrorCode());
        }
    }

    /**
     * Asks the OCSP module for the certificate's status as of now, with null for the third
     * argument, and returns the full response bytes written to the stream.
     */
    private static byte[] fetchOcsp(X509Certificate cert) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The status is written into out, whose bytes are returned as the response that is later
        // turned into its basic form.
        UniOCSPFactory.getInstance().getOCSPStatus(cert, new Date(), null, out);
        return out.toByteArray();
    }
}
