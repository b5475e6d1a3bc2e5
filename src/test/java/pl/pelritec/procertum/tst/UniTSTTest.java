/*
 * Exercises the time-stamp client from UniTSTFactory against the LocalPki time-stamp authority.
 * Tokens are requested for data, for a stream and for a ready hash, and each is verified against
 * matching and other data. Bad addresses, hash lengths and token bytes are checked for their error
 * codes. startPki installs the PKI's settings as system properties and clears the
 * certificate-store manager singleton; stopPki removes those properties and clears the singleton
 * again. The first test requests a token without setting an address on the client, while the
 * others set one first.
 */
package pl.pelritec.procertum.tst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.bouncycastle.tsp.TimeStampToken;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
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
        // Clearing the shared manager instance keeps one built under other settings from being
        // reused by this class.
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    @AfterClass
    public static void stopPki() {
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
        // Removes every key held in the PKI settings from the system properties, undoing
        // installSystemProperties for later test classes.
        for (String key : pki.getSettings().stringPropertyNames()) {
            System.clearProperty(key);
        }
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    @Test
    public void timeStampVerifiesOnlyForItsData() throws Exception {
        byte[] data = "document".getBytes("UTF-8");
        UniTST tst = UniTSTFactory.getInstance();
        // Uses the stream form of the request; the token is then verified against the same bytes
        // passed as an array.
        byte[] token = tst.getTimeStamp(new ByteArrayInputStream(data));

        tst.verifyTimeStamp(token, data);
        try {
            tst.verifyTimeStamp(token, "other".getBytes("UTF-8"));
            fail("token accepted for other data");
        } catch (UniTSTException e) {
            assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS, e.getErrorCode());
        }
    }

    /**
     * Parses the token bytes as CMS SignedData and reads the message imprint from its time-stamp
     * info, so tests can compare it with a hash computed locally.
     */
    private static byte[] imprint(byte[] token) throws Exception {
        return new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(token)).getTimeStampInfo().getMessageImprintDigest();
    }

    @Test
    public void timeStampFromDigestAndFromHash() throws Exception {
        byte[] data = "document".getBytes("UTF-8");
        UniTST tst = UniTSTFactory.getInstance();
        tst.setTSAURL(pki.getTsaUrl());

        // the data form hashes the data (SHA-1 by default) and the token is checked against a stream
        byte[] token = tst.getTimeStamp(data);
        // The imprint equals SHA-1 of the bytes of "document", which shows the array form hashed
        // the data itself with SHA-1.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), imprint(token));
        tst.verifyTimeStamp(token, new ByteArrayInputStream(data));

        // a hash is sent as it is
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        // A 32-byte SHA-256 hash is accepted as it is; stream verification below passes only if
        // the data is hashed with SHA-256 rather than the SHA-1 default.
        token = tst.getTimeStampFromHash(hash);
        assertArrayEquals(hash, imprint(token));
        tst.verifyTimeStamp(token, new ByteArrayInputStream(data));
        try {
            tst.verifyTimeStamp(token, new ByteArrayInputStream("other".getBytes("UTF-8")));
            fail("token accepted for other data");
        } catch (UniTSTException e) {
            assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS, e.getErrorCode());
        }
    }

    @Test
    public void authenticatedRequestSignedWithCertificateAndKey() throws Exception {
        byte[] data = "signature value".getBytes("UTF-8");
        UniTST tst = UniTSTFactory.getInstance();
        tst.setTSAURL(pki.getTsaUrl());
        // signer2's certificate and key go with the request, and the imprint is still the SHA-1 of
        // the data, as in the plain form.
        byte[] token = tst.getTimeStampTokenAuth(new ByteArrayInputStream(data), pki.getSigner2Certificate(),
                pki.getSigner2Key());
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), imprint(token));
        tst.verifyTimeStamp(token, data);
    }

    @Test
    public void badAddressesHashesAndTokensRefused() throws Exception {
        UniTST tst = UniTSTFactory.getInstance();
        try {
            // ftp is refused with UNSUPPORTED_PROTOCOL as a PKIException, while the malformed
            // strings below fail with MalformedURLException instead.
            tst.setTSAURL("ftp://127.0.0.1/tsa");
            fail("ftp accepted");
        } catch (PKIException e) {
            assertEquals(PKIErrorCode.UNSUPPORTED_PROTOCOL, e.getErrorCode());
        }
        for (String url : new String[] {"no address", "http:///tsa"}) {
            try {
                tst.setTSAURL(url);
                fail(url + " accepted");
            } catch (MalformedURLException e) {
                // expected
            }
        }
        // the address set is the one asked: the OCSP responder gives no time-stamp response
        tst.setTSAURL(pki.getOcspUrl());
        try {
            // 20 bytes is the SHA-1 length, so the hash itself passes and the failure comes from
            // decoding the responder's reply as a time-stamp response.
            tst.getTimeStampFromHash(new byte[20]);
            fail("token from an OCSP responder");
        } catch (UniTSTException e) {
            assertEquals(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_RESP, e.getErrorCode());
        }
        tst.setTSAURL(pki.getTsaUrl());
        try {
            // 21 bytes matches no hash length the client knows, which gives INVALID_HASH_VALUE.
            tst.getTimeStampFromHash(new byte[21]);
            fail("hash of no known length accepted");
        } catch (PKIException e) {
            assertEquals(PKIErrorCode.INVALID_HASH_VALUE, e.getErrorCode());
        }
        try {
            // Three bytes are no encoded token, so verification stops at decoding with its own
            // code rather than the hash-mismatch code.
            tst.verifyTimeStamp(new byte[] {1, 2, 3}, "document".getBytes("UTF-8"));
            fail("garbage accepted as a token");
        } catch (UniTSTException e) {
            assertEquals(PKIErrorCode.UNI_TST_ERROR_DECODING_TIME_STAMP_TOKEN, e.getErrorCode());
        }
    }
}
