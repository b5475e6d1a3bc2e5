/*
 * Signs raw MIME messages with the factory's S/MIME generator, using the signer2 certificate and
 * key of a LocalPki that is started once for the class. It then runs the openssl command-line tool
 * to verify each result against ca.pem in the PKI directory. What openssl extracts is parsed back
 * into a MIME part, and leaf picks the plain parts out of any nested multiparts. Signed and
 * extracted files live in the PKI directory until stopPki deletes it, so each test passes its own
 * file name.
 */
package pl.pelritec.procertum.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.pki.LocalPki;

/**
 * Messages signed through the factory's signer with the local CA's signer2 key verify with
 * openssl smime, which gives back the signed content: the original text, or the original parts.
 */
public class UniSMimeTest {

    /**
     * Shared by every test; it exists only between startPki and stopPki, and its directory also
     * holds the files each test writes.
     */
    private static LocalPki pki;

    @BeforeClass
    public static void startPki() throws Exception {
        // A fresh temporary directory per run keeps files from earlier runs away from openssl.
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
    }

    @AfterClass
    public static void stopPki() {
        pki.stop();
        // Removes the whole directory, including the .eml and .out files written by signAndVerify.
        FileUtils.deleteQuietly(pki.getDirectory());
    }

    /** Signs the message, has openssl verify it and returns the signed MIME entity openssl wrote out. */
    private static MimeBodyPart signAndVerify(String mime, String name) throws Exception {
        // The name keeps the files of the two tests apart inside the shared directory.
        File signed = new File(pki.getDirectory(), name + ".eml");
        File content = new File(pki.getDirectory(), name + ".out");
        UniSMimeFactory.getInstance().generateSMimeFromMime(
                new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)),
                pki.getSigner2Certificate(), pki.getSigner2Key(), new FileOutputStream(signed));

        // -purpose any lets openssl accept the signer certificate whatever its key purposes;
        // merging stderr into stdout puts all of openssl's messages into one string for the
        // assertion messages below.
        Process p = new ProcessBuilder("openssl", "smime", "-verify", "-CAfile",
                new File(pki.getDirectory(), "ca.pem").getPath(), "-purpose", "any", "-in", signed.getPath(),
                "-out", content.getPath()).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the process is not left blocked on a
        // full pipe.
        String output = IOUtils.toString(p.getInputStream(), "UTF-8");
        // The exit code is checked first, and openssl's own text is the failure message.
        assertEquals(output, 0, p.waitFor());
        assertTrue(output, output.contains("Verification successful"));
        // The -out file holds the signed MIME entity with its own headers, so it parses as a
        // standalone body part.
        return new MimeBodyPart(new ByteArrayInputStream(Files.readAllBytes(content.toPath())));
    }

    /** The first part that is no multipart, walking nested multiparts. */
    private static Part leaf(Part part, int index) throws Exception {
        // The loop descends through multiparts that have a single part (always taking part 0)
        // until it meets one with more parts; a part that is not a multipart is returned itself.
        while (part.getContent() instanceof Multipart) {
            Multipart mp = (Multipart) part.getContent();
            // index applies only at the first level with more than one part, and the chosen part
            // is returned without descending into it.
            if (mp.getCount() > 1) {
                return mp.getBodyPart(index);
            }
            part = mp.getBodyPart(0);
        }
        return part;
    }

    @Test
    public void signedTextMessageVerifiesWithOpenSsl() throws Exception {
        // CRLF line endings as MIME requires; the Polish letters check that the UTF-8 bytes
        // survive signing and openssl's extraction.
        String mime = "From: jan@example.org\r\nTo: anna@example.org\r\nSubject: Test\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nHello S/MIME, zażółć\r\n";
        // A single text part comes back either as the entity itself or as the lone part inside
        // one-part wrappers; index 0 is never used here.
        Part text = leaf(signAndVerify(mime, "text"), 0);
        assertTrue(text.getContentType(), text.isMimeType("text/plain"));
        assertEquals("Hello S/MIME, zażółć\r\n", text.getContent());
    }

    @Test
    public void signedMultipartWithAttachmentVerifiesWithOpenSsl() throws Exception {
        // Filling with (byte) i covers every byte value 0 to 255 and then 0 to 43 again; the 300
        // bytes become 400 base64 characters, which the MIME encoder splits into six lines of at
        // most 76.
        byte[] attachment = new byte[300];
        for (int i = 0; i < attachment.length; i++) {
            attachment[i] = (byte) i;
        }
        String mime = "From: jan@example.org\r\nTo: anna@example.org\r\nSubject: Test\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nSee the attachment.\r\n"
                + "--b1\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: base64\r\n"
                + "Content-Disposition: attachment; filename=\"data.bin\"\r\n\r\n"
                + java.util.Base64.getMimeEncoder().encodeToString(attachment) + "\r\n--b1--\r\n";
        MimeBodyPart signed = signAndVerify(mime, "multipart");
        // Both parts come from the first level that has two parts: index 0 is the text and index 1
        // is the attachment.
        Part text = leaf(signed, 0);
        Part file = leaf(signed, 1);
        // trim drops the line break that ends the text body before the next boundary.
        assertEquals("See the attachment.", ((String) text.getContent()).trim());
        assertEquals("data.bin", file.getFileName());
        // getInputStream undoes the base64 transfer encoding, so the bytes compare directly with
        // the original array.
        assertArrayEquals(attachment, IOUtils.toByteArray(file.getInputStream()));
    }
}
