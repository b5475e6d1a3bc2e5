package pl.pelritec.procertum.crl;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import standin.pki.LocalPki;

/**
 * The factory's CRL module fetches the CRL named in the certificate's distribution point (the local
 * CRL stand-in) and reports a good and a revoked certificate as such.
 */
public class UniCRLTest {

    private static LocalPki pki;

    @BeforeClass
    public static void startPki() throws Exception {
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
        pki.installSystemProperties();
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    @AfterClass
    public static void stopPki() {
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
        Date now = new Date();
        // the CRL is signed at the request, so it is issued after a path dated a minute ago
        Date pathDate = new Date(now.getTime() - 60000L);
        assertEquals(CertStatus.VALID, crl.verifyCertificate(pki.getSignerCertificate(), now, pathDate, null));
        assertEquals(CertStatus.REVOKED, crl.verifyCertificate(pki.getRevokedCertificate(), now, pathDate, null));
    }
}
