package iaik.smime.ess.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.utils.KeyAndCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.procertum.applet.crypto.ProviderManager;

/**
 * Adds the key entry of a PKCS#12 file written by <code>openssl pkcs12 -export</code> to a
 * KeyStoreDatabase, and writes a database back as a PKCS12 key store that openssl opens, with the
 * providers set up as the applet sets them up (the toolkit provider ahead of SunJCE).
 */
public class KeyStoreDatabasePkcs12Test {

    private static final String PASSWORD = "secret";

    private static File dir;
    private static File keyFile;
    private static File certFile;
    private static File p12File;

    private static String openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("openssl " + args[0] + " failed: " + output, 0, p.waitFor());
        return output;
    }

    @BeforeClass
    public static void createPkcs12WithOpenssl() throws Exception {
        dir = Files.createTempDirectory("p12test").toFile();
        keyFile = new File(dir, "key.pem");
        certFile = new File(dir, "cert.pem");
        p12File = new File(dir, "test.p12");
        openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", keyFile.getPath(), "-out", certFile.getPath(),
            "-subj", "/CN=PKCS12 Test/O=Test/C=PL", "-days", "1", "-set_serial", "4242");
        openssl("pkcs12", "-export", "-inkey", keyFile.getPath(), "-in", certFile.getPath(), "-name", "friendly",
            "-passout", "pass:" + PASSWORD, "-out", p12File.getPath());
    }

    @AfterClass
    public static void deleteFiles() {
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private static PrivateKey opensslKey() throws Exception {
        String pem = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII);
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body)));
    }

    private static X509Certificate opensslCert() throws Exception {
        InputStream in = new FileInputStream(certFile);
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }

    @Test
    public void addKeyFromOpensslPkcs12() throws Exception {
        byte[] p12 = Files.readAllBytes(p12File.toPath());

        KeyStoreDatabase db = new KeyStoreDatabase();
        db.addKey(new ByteArrayInputStream(p12), PASSWORD.toCharArray(), null);
        assertEquals(1, db.getNumberOfKeyEntries());
        KeyAndCertificate[] keys = db.getAllKeys();
        assertArrayEquals(opensslKey().getEncoded(), keys[0].getPrivateKey().getEncoded());
        assertArrayEquals(opensslCert().getEncoded(), keys[0].getCertificateChain()[0].getEncoded());

        KeyStoreDatabase other = new KeyStoreDatabase();
        try {
            other.addKey(new ByteArrayInputStream(p12), "wrong".toCharArray(), null);
            fail("wrong password accepted");
        } catch (KeyStoreDatabaseException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("MAC"));
        }
        assertEquals(0, other.getNumberOfKeyEntries());
    }

    @Test
    public void storeAsPkcs12ReadByOpenssl() throws Exception {
        ProviderManager.getInstance().setupProviders();
        KeyStoreDatabase db = new KeyStoreDatabase();
        db.addKey(opensslKey(), new X509Certificate[] { opensslCert() }, "friendly");
        File stored = new File(dir, "stored.p12");
        OutputStream out = new FileOutputStream(stored);
        try {
            db.store(out, "other".toCharArray(), "PKCS12", null);
        } finally {
            out.close();
        }
        String keyPem = openssl("pkcs12", "-in", stored.getPath(), "-passin", "pass:other", "-nocerts", "-nodes");
        String body = keyPem.substring(keyPem.indexOf("-----BEGIN PRIVATE KEY-----"));
        assertEquals(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim(), body.trim());
    }
}
