/*
 * Checks KeyStoreManager against a SoftHSM2 token. In the normal JVM, only
 * tokenTestsInJvmWithToken runs, and it relaunches this class in a child JVM through
 * SoftHsmTestToken; the other two tests run only inside that child. keyStoreManager sets the
 * static driver list and flags before getInstance. checkTokenCertificate then requires exactly one
 * certificate, matching the token directory's cert.der, with the label "test".
 * privateKeyWithThePin first expects a wrong PIN to be refused, then signs SHA-1 and SHA-256
 * hashes through the IAIK security provider and verifies each signature over the full data with
 * the JDK's SunRsaSign.
 */
package pl.pelritec.procertum.applet.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.SoftHsmTestToken;

/**
 * The applet's certificate list with a SoftHSM2 token: drivers set as the applet does from its
 * configuration (sign.pkcs11.drivers, local drivers on, embedded drivers off); a driver path
 * that does not exist is skipped. The private key after login with the PIN signs SHA-1 and SHA-256
 * hashes as the CMS signers have them signed; a wrong PIN is refused.
 */
public class KeyStoreManagerPkcs11Test {

    @Test
    public void tokenTestsInJvmWithToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isModuleAvailable());
        // Inside the child JVM this guard keeps the test from launching yet another JVM.
        Assume.assumeFalse(SoftHsmTestToken.isChildJvm());
        SoftHsmTestToken.runInChildJvm(getClass());
    }

    private KeyStoreManager keyStoreManager() {
        try {
            // Called only for its side effect before the key store is built; a LinkageError turns
            // the tests into skips rather than failures.
            ProviderManager.getInstance();
        } catch (LinkageError ex) {
            // the XML security provider the applet installs first is not available in this build
            Assume.assumeNoException(ex);
        }
        // These are static settings, so they must be in place before getInstance; the second path
        // does not exist and must be skipped without an error.
        KeyStoreManager.setPkcs11Drivers(new String[] { SoftHsmTestToken.MODULE, "/nonexistent/libnodriver.so" });
        KeyStoreManager.setUseLocalDrivers(true);
        KeyStoreManager.setUseEmbedDrivers(false);
        return KeyStoreManager.getInstance();
    }

    private X509Certificate checkTokenCertificate(KeyStoreManager manager) throws Exception {
        byte[] expected = Files.readAllBytes(new File(SoftHsmTestToken.getTokenDir(), "cert.der").toPath());
        Collection<CertificateEntry> entries = manager.getCertificates();
        // Exactly one entry is expected, so the missing driver path must contribute nothing.
        assertEquals(1, entries.size());
        CertificateEntry entry = entries.iterator().next();
        assertArrayEquals(expected, entry.getCertificate().getEncoded());
        // PKCS#11 token labels are blank-padded fixed-width fields, hence the trim.
        assertEquals("test", entry.getTokenInfo().getLabel().trim());
        return entry.getCertificate();
    }

    @Test
    public void certificatesOfTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        checkTokenCertificate(keyStoreManager());
    }

    @Test
    public void privateKeyWithThePin() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        KeyStoreManager manager = keyStoreManager();
        X509Certificate certificate = checkTokenCertificate(manager);
        try {
            manager.getPrivateKey(certificate, "9999".toCharArray());
            fail("a wrong PIN must not give the key");
        } catch (IAIKPkcs11AuthenticationException ex) {
            // Checking the token's return code in the message keeps an unrelated failure from
            // passing.
            assertTrue(ex.getMessage(), ex.getMessage().contains("CKR_PIN_INCORRECT"));
        }

        PrivateKey key = manager.getPrivateKey(certificate, SoftHsmTestToken.PIN.toCharArray());
        byte[] data = "data to be signed".getBytes("UTF-8");
        String[][] algorithms = { { "SHA-1", "SHA1withRSA" }, { "SHA-256", "SHA256withRSA" } };
        // digestIds[i] pairs with algorithms[i], so both arrays must keep the same length and
        // order.
        AlgorithmID[] digestIds = { AlgorithmID.sha1, AlgorithmID.sha256 };
        for (int i = 0; i < algorithms.length; i++) {
            byte[] hash = MessageDigest.getInstance(algorithms[i][0], "SUN").digest(data);
            // The key signs a precomputed hash, while the verifier hashes the data itself; a pass
            // shows the hash and its digest algorithm were wrapped as standard RSA verification
            // expects.
            byte[] signature = SecurityProvider.getSecurityProvider().calculateSignatureFromHash(
                AlgorithmID.rsaEncryption, digestIds[i], key, hash);
            Signature verifier = Signature.getInstance(algorithms[i][1], "SunRsaSign");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data);
            assertTrue(algorithms[i][1], verifier.verify(signature));
        }
    }
}
