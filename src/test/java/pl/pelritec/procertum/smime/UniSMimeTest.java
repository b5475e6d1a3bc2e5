package pl.pelritec.procertum.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.pki.LocalPki;

/**
 * A text message signed through the factory's signer with the local CA's signer2 key verifies with
 * openssl smime, which gives back the signed text part.
 */
public class UniSMimeTest {

    private static LocalPki pki;

    @BeforeClass
    public static void startPki() throws Exception {
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
    }

    @AfterClass
    public static void stopPki() {
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
    }

    @Test
    public void signedMessageVerifiesWithOpenSsl() throws Exception {
        String mime = "From: jan@example.org\r\nTo: anna@example.org\r\nSubject: Test\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nHello S/MIME\r\n";
        File signed = new File(pki.getDirectory(), "signed.eml");
        UniSMimeFactory.getInstance().generateSMimeFromMime(
                new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)),
                pki.getSigner2Certificate(), pki.getSigner2Key(), new FileOutputStream(signed));

        Process p = new ProcessBuilder("openssl", "smime", "-verify", "-noverify", "-in", signed.getPath())
                .redirectErrorStream(true).start();
        String output = IOUtils.toString(p.getInputStream(), "UTF-8");
        assertEquals(output, 0, p.waitFor());
        assertTrue(output, output.contains("Verification successful"));
        // the signed text part is base64 encoded by the signer
        assertTrue(output, output.contains("SGVsbG8gUy9NSU1FDQo="));
    }
}
