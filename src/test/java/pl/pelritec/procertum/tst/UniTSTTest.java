package pl.pelritec.procertum.tst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import standin.pki.LocalPki;

/**
 * A token obtained through the factory's client from the local TSA verifies against the data it was
 * requested for and is refused for other data.
 */
public class UniTSTTest {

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
    public void timeStampVerifiesOnlyForItsData() throws Exception {
        byte[] data = "document".getBytes("UTF-8");
        UniTST tst = UniTSTFactory.getInstance();
        byte[] token = tst.getTimeStamp(new ByteArrayInputStream(data));

        tst.verifyTimeStamp(token, data);
        try {
            tst.verifyTimeStamp(token, "other".getBytes("UTF-8"));
            fail("token accepted for other data");
        } catch (UniTSTException e) {
            assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS, e.getErrorCode());
        }
    }
}
