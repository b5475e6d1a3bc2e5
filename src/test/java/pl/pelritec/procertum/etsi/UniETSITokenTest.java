/*
 * Runs a qualified CAdES signature with a key held on a token, in two stages within this one
 * class. In the parent JVM, tokenTestsInJvmWithToken starts the local PKI and launches a child JVM
 * that runs JUnitCore on this same class with SOFTHSM2_CONF and the PKI directory property set,
 * then expects exit code 0. In the child, qualifiedSignatureWithTokenKey reopens that PKI, gets
 * the private key through KeyStoreManager with the PIN, signs with the policy resource and checks
 * the result with openssl. The uniETSI.pki.dir property decides which stage runs, and Assume skips
 * the other stage.
 */
package pl.pelritec.procertum.etsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Test;

import pl.pelritec.procertum.applet.crypto.KeyStoreManager;
import pl.pelritec.procertum.pkcs11.SoftHsmTestToken;
import standin.pki.LocalPki;

/**
 * A qualified CAdES signature through UniETSIFactory with the signer's key on the local PKI's
 * SoftHSM2 token, taken the applet's way (KeyStoreManager, PIN). SoftHSM reads SOFTHSM2_CONF when
 * the module is loaded, so the signing test runs in a child JVM started with the token's
 * configuration; the parent serves the PKI.
 */
public class UniETSITokenTest {

    /**
     * Set only on the child JVM's command line; whether it is present tells the two tests apart,
     * and its value is the PKI directory the child reopens.
     */
    private static final String CHILD_PROPERTY = "uniETSI.pki.dir";

    @Test
    public void tokenTestsInJvmWithToken() throws Exception {
        Assume.assumeTrue(SoftHsmTestToken.isModuleAvailable());
        // Skipped in the child, because the child runs this class too and would otherwise start
        // yet another JVM.
        Assume.assumeTrue(System.getProperty(CHILD_PROPERTY) == null);
        LocalPki pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
        try {
            List<String> command = SoftHsmTestToken.childJvmCommand();
            command.add("-D" + CHILD_PROPERTY + "=" + pki.getDirectory().getPath());
            command.add("org.junit.runner.JUnitCore");
            command.add(getClass().getName());
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.environment().put("SOFTHSM2_CONF", pki.getTokenConfig().getPath());
            // The child's JUnit output appears in this test's output.
            builder.inheritIO();
            // JUnitCore exits with 0 only when every test of the class passed in the child, so a
            // failed signature check there fails this test.
            assertEquals("token tests in the JVM with the token", 0, builder.start().waitFor());
        } finally {
            // The PKI is stopped and its directory removed even when the child fails or cannot be
            // started.
            pki.stop();
            FileUtils.deleteQuietly(pki.getDirectory());
        }
    }

    @Test
    public void qualifiedSignatureWithTokenKey() throws Exception {
        Assume.assumeTrue(System.getProperty(CHILD_PROPERTY) != null);
        // Opens the PKI the parent set up in the directory named by the property, with create
        // rather than start, since the parent already serves it.
        LocalPki pki = LocalPki.create(new File(System.getProperty(CHILD_PROPERTY)));
        pki.installSystemProperties();
        // KeyStoreManager is limited to the PKI's PKCS#11 module as a local driver, with embedded
        // drivers off, before getInstance looks up the key.
        KeyStoreManager.setPkcs11Drivers(new String[] {pki.getPkcs11Module()});
        KeyStoreManager.setUseLocalDrivers(true);
        KeyStoreManager.setUseEmbedDrivers(false);
        X509Certificate cert = pki.getSignerCertificate();
        PrivateKey key = KeyStoreManager.getInstance().getPrivateKey(cert, SoftHsmTestToken.PIN.toCharArray());

        UniETSI etsi = UniETSIFactory.getInstance();
        InputStream policy = getClass().getClassLoader().getResourceAsStream("policy/cades.spol");
        etsi.setSignaturePolicy(policy);
        policy.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi.signQualified(new ByteArrayInputStream(UniETSIPkiTest.DATA), cert, key, SignatureType.IMPLICIT, out);
        // opensslVerify returns the content it verified; with IMPLICIT the data travels inside the
        // signature, so it must equal the signed bytes.
        assertArrayEquals(UniETSIPkiTest.DATA, UniETSIPkiTest.opensslVerify(out.toByteArray(), false, pki));
    }
}
