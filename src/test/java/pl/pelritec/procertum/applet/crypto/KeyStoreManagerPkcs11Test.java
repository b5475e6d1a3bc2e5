package pl.pelritec.procertum.applet.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.pkcs11.SoftHsmTestToken;

/**
 * The applet's certificate list with a SoftHSM2 token: drivers set as the applet does from its
 * configuration (sign.pkcs11.drivers, local drivers on, embedded drivers off); a driver path
 * that does not exist is skipped. Signing with the token key: MultiDriverUniPkcs11Test.
 */
public class KeyStoreManagerPkcs11Test {

    @Test
    public void tokenTestsInJvmWithToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isModuleAvailable());
        Assume.assumeFalse(SoftHsmTestToken.isChildJvm());
        SoftHsmTestToken.runInChildJvm(getClass());
    }

    private KeyStoreManager keyStoreManager() {
        try {
            ProviderManager.getInstance();
        } catch (LinkageError ex) {
            // the XML security provider the applet installs first is not available in this build
            Assume.assumeNoException(ex);
        }
        KeyStoreManager.setPkcs11Drivers(new String[] { SoftHsmTestToken.MODULE, "/nonexistent/libnodriver.so" });
        KeyStoreManager.setUseLocalDrivers(true);
        KeyStoreManager.setUseEmbedDrivers(false);
        return KeyStoreManager.getInstance();
    }

    private void checkTokenCertificate(KeyStoreManager manager) throws Exception {
        byte[] expected = Files.readAllBytes(new File(SoftHsmTestToken.getTokenDir(), "cert.der").toPath());
        Collection<CertificateEntry> entries = manager.getCertificates();
        assertEquals(1, entries.size());
        CertificateEntry entry = entries.iterator().next();
        assertArrayEquals(expected, entry.getCertificate().getEncoded());
        assertEquals("test", entry.getTokenInfo().getLabel().trim());
    }

    @Test
    public void certificatesOfTheToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isChildJvm());
        checkTokenCertificate(keyStoreManager());
    }
}
