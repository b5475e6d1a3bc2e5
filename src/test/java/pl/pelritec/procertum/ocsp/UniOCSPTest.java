package pl.pelritec.procertum.ocsp;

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
 * The factory's checker asks the responder named in the certificate's AIA (the local OCSP
 * stand-in) and reports a good and a revoked certificate as such.
 */
public class UniOCSPTest {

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
        UniOCSP ocsp = UniOCSPFactory.getInstance();
        Date now = new Date();
        assertEquals(UniOCSP.CertStatus.GOOD, ocsp.getOCSPStatus(pki.getSignerCertificate(), now, null, null));
        assertEquals(UniOCSP.CertStatus.REVOKED, ocsp.getOCSPStatus(pki.getRevokedCertificate(), now, null, null));
    }
}
