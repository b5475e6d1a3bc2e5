/*
 * Runs the token tests in two roles chosen by SoftHsmTestToken.isChildJvm. In the parent,
 * tokenTestsInJvmWithToken hands the class to runInChildJvm, and Assume skips every other test. In
 * the child, setUp builds a MultiDriverUniPkcs11 from the drivers that load. Each test then reads
 * the token's single certificate and either signs with its key or tries a wrong PIN. tearDown
 * releases the instance after each test that created one.
 */
package pl.pelritec.procertum.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Connector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Certificates and private key of a SoftHSM2 token through MultiDriverUniPkcs11, set up as
 * KeyStoreManager does it: each configured driver is loaded with PKCS11Connector, drivers that
 * cannot be loaded are left out, and the instances are not cached.
 */
public class MultiDriverUniPkcs11Test {

    /** DigestInfo prefix of SHA-256 (PKCS#1 v1.5). */
    private static final byte[] SHA256_DIGEST_INFO_PREFIX = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86,
        0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

    /**
     * Created in setUp only in the child; it stays null in the parent, and tearDown checks for
     * that.
     */
    private MultiDriverUniPkcs11 pkcs11;

    @Test
    public void tokenTestsInJvmWithToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isModuleAvailable());
        Assume.assumeFalse(SoftHsmTestToken.isChildJvm());
        SoftHsmTestToken.runInChildJvm(getClass());
    }

    @Before
    public void setUp() {
        // The parent has no token configuration, so setUp does nothing there.
        if (!SoftHsmTestToken.isChildJvm()) {
            return;
        }
        List<String> loaded = new ArrayList<String>();
        // The second path does not exist, so exactly one driver must load; a driver that fails to
        // load is dropped instead of stopping the setup.
        for (String driver : new String[] { SoftHsmTestToken.MODULE, "/nonexistent/libnodriver.so" }) {
            try {
                PKCS11Connector.connectToPKCS11Module(driver);
                loaded.add(driver);
            } catch (Throwable ex) {
                // not installed: left out
            }
        }
        assertEquals(1, loaded.size());
        pkcs11 = new MultiDriverUniPkcs11(loaded.toArray(new String[0]));
        pkcs11.setCachePkcs11Instances(false);
    }

    @After
    public void tearDown() {
        if (pkcs11 != null) {
            // Called on each instance built in setUp, after its test, before the next setUp builds
            // a fresh one.
            pkcs11.finalize(null);
        }
    }

    /**
     * Checks that the token holds exactly one certificate, equal to the cert.der the token script
     * wrote, in a token labelled test; the label is trimmed because PKCS#11 pads token labels with
     * blanks.
     */
    private X509Certificate tokenCertificate() throws Exception {
        byte[] expected = Files.readAllBytes(new File(SoftHsmTestToken.getTokenDir(), "cert.der").toPath());
        List<CertificateEntry> entries = pkcs11.getCertificatesExt();
        assertEquals(1, entries.size());
        assertArrayEquals(expected, entries.get(0).getCertificate().getEncoded());
        assertEquals("test", entries.get(0).getTokenInfo().getLabel().trim());
        return entries.get(0).getCertificate();
    }

    @Test
    public void certificatesOfTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        tokenCertificate();
    }

    @Test
    public void privateKeySignsSha256WithRsa() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        X509Certificate certificate = tokenCertificate();

        PrivateKey key = pkcs11.getPrivateKey(certificate, SoftHsmTestToken.PIN.toCharArray());
        assertNotNull(key);
        assertTrue(key instanceof IAIKPKCS11PrivateKey);
        IAIKPkcs11 provider = ((IAIKPKCS11PrivateKey) key).getTokenManager().getProvider();

        byte[] data = "data to be signed".getBytes("UTF-8");
        ByteArrayOutputStream digestInfo = new ByteArrayOutputStream();
        digestInfo.write(SHA256_DIGEST_INFO_PREFIX);
        // The DigestInfo is the fixed prefix followed by the 32-byte SHA-256 hash, computed in
        // software with the SUN provider, not on the token.
        digestInfo.write(MessageDigest.getInstance("SHA-256", "SUN").digest(data));

        // as the signers do it: the DigestInfo is signed with PKCS#1 padding by the token
        Signature signer = Signature.getInstance("RawRSA/PKCS1", provider.getName());
        signer.initSign(key);
        signer.update(digestInfo.toByteArray());
        byte[] signature = signer.sign();

        // Verified in software with the certificate's public key over the raw data; SHA256withRSA
        // builds the same DigestInfo itself, so success shows the token applied PKCS#1 v1.5
        // padding to it.
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void wrongPinIsRejected() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        X509Certificate certificate = tokenCertificate();
        try {
            // 9999 is not the token PIN 1234; the token's login error must come back as an
            // authentication exception whose message names CKR_PIN_INCORRECT.
            pkcs11.getPrivateKey(certificate, "9999".toCharArray());
            fail("a wrong PIN must not give the key");
        } catch (IAIKPkcs11AuthenticationException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("CKR_PIN_INCORRECT"));
        }
    }
}
