/*
 * Exercises validate, getSignatures and getContent of UniXAdESFactory on signatures made under the
 * policy xades.xml by signer 2 of the test PKI. Good enveloping, enveloped and detached signatures
 * must validate, and enveloping ones must give back the signed bytes unchanged. Copies with
 * changed content, a changed signing time or the wrong detached data must fail with the
 * reference-validation error code, and a document with no signature is refused in each form. One
 * test saves a signature to a temporary file and starts a child JVM on this class's main, which
 * reads the signature back and reports the result through its exit code.
 */
package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.pkcs11.SoftHsmTestToken;

/**
 * validate in its three forms, getSignatures and getContent on good signatures, tampered copies and
 * a document with no signature.
 */
public class XAdESValidateTest extends XAdESTestSupport {

    // getContent writes this declaration line before the content of the Object
    private static final byte[] XML = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.lineSeparator()
            + "<doc><item Id=\"a\">1</item><!-- c --><item>2</item></doc>").getBytes();
    /**
     * Holds a zero byte and bytes with the high bit set, so the getContent round trip checks
     * byte-exact copying beyond plain ASCII text.
     */
    private static final byte[] BINARY = {0, 1, 2, (byte) 0x80, (byte) 0xff};

    /**
     * The binary flag chooses signBinary or signXML. Both use the same policy, signer and
     * signature type, and the whole signature is returned as bytes.
     */
    private static byte[] sign(byte[] data, boolean binary, SignatureType type) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (binary) {
            service("policy/xades.xml").signBinary(new ByteArrayInputStream(data), new URI("file:/tmp/data.bin"),
                    pki.getSigner2Certificate(), pki.getSigner2Key(), type, out);
        } else {
            service("policy/xades.xml").signXML(new ByteArrayInputStream(data), new URI("file:/tmp/doc.xml"),
                    pki.getSigner2Certificate(), pki.getSigner2Key(), type, out);
        }
        return out.toByteArray();
    }

    private static byte[] content(byte[] signature) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UniXAdESFactory.getInstance().getContent(new ByteArrayInputStream(signature), out);
        return out.toByteArray();
    }

    /**
     * A null data argument selects the one-argument validate for self-contained signatures;
     * otherwise the data is passed as the detached content. A UniXAdESVerifyException with another
     * error code fails at assertEquals, and any other exception propagates and fails the test.
     */
    private static void assertRefused(byte[] signature, byte[] data) throws Exception {
        try {
            if (data == null) {
                UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signature));
            } else {
                UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signature), new ByteArrayInputStream(data));
            }
            // fail throws AssertionError, which the catch below does not match, so acceptance of a
            // tampered signature is reported and not swallowed.
            fail("tampered signature accepted");
        } catch (UniXAdESVerifyException e) {
            assertEquals(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, e.getErrorCode());
        }
    }

    @Test
    public void goodSignaturesValidateAndGiveTheirContent() throws Exception {
        byte[] enveloping = sign(XML, false, SignatureType.ENVELOPING);
        UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(enveloping));
        // The comment node and the Id attribute in XML must come back unchanged, because the
        // comparison is byte for byte.
        assertArrayEquals(XML, content(enveloping));

        byte[] binary = sign(BINARY, true, SignatureType.ENVELOPING);
        UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(binary));
        assertArrayEquals(BINARY, content(binary));

        // The enveloped signature is only validated here, since getContent refuses it (see
        // documentWithoutSignature).
        UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(sign(XML, false, SignatureType.ENVELOPED)));

        // The detached signature is validated once with the two-argument form and once with the
        // three-argument form, both against the same original bytes.
        byte[] detached = sign(BINARY, true, SignatureType.DETACHED);
        UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(detached), new ByteArrayInputStream(BINARY));
        UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(detached), new ByteArrayInputStream(BINARY), ".");

        // getSignatures reads the detached signature without its data; it must list one signature
        // by signer 2 with no counter-signatures.
        List<SignatureInfo> signatures = UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(detached));
        assertEquals(1, signatures.size());
        assertEquals(pki.getSigner2Certificate(), signatures.get(0).getCertificate());
        assertTrue(signatures.get(0).getCounterSignatures().isEmpty());
    }

    /**
     * A saved signature is read in a new JVM that has made no XAdES signature: validate,
     * getSignatures and getContent (see main).
     */
    @Test
    public void savedSignatureIsReadInNewJvm() throws Exception {
        // The file is deleted in finally, so it is removed even when the child JVM fails or the
        // assertion throws.
        File file = File.createTempFile("signature", ".xades");
        try {
            Files.write(file.toPath(), sign(XML, false, SignatureType.ENVELOPING));
            List<String> command = SoftHsmTestToken.childJvmCommand();
            // Every test PKI setting is copied as a -D system property, so the child JVM gets the
            // same configuration; the add calls need a mutable list from childJvmCommand.
            for (String key : pki.getSettings().stringPropertyNames()) {
                command.add("-D" + key + "=" + pki.getSettings().getProperty(key));
            }
            // The class name makes the child run main below, and the file path becomes its
            // args[0].
            command.add(XAdESValidateTest.class.getName());
            command.add(file.getPath());
            // inheritIO sends the child's stack trace to this test's output, and waitFor blocks
            // until the child ends; any exit code other than 0 fails the test.
            Process process = new ProcessBuilder(command).inheritIO().start();
            assertEquals("the signature read in a new JVM", 0, process.waitFor());
        } finally {
            file.delete();
        }
    }

    /** Run by savedSignatureIsReadInNewJvm in a new JVM; exits with 1 when the signature in args[0] is not read. */
    public static void main(String[] args) throws Exception {
        // Throwable is caught so that failed assertions (AssertionError) and exceptions both end
        // with exit code 1 after their stack trace is printed.
        try {
            byte[] signature = Files.readAllBytes(new File(args[0]).toPath());
            UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signature));
            List<SignatureInfo> signatures = UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(signature));
            assertEquals(1, signatures.size());
            assertNotNull(signatures.get(0).getCertificate());
            assertArrayEquals(XML, content(signature));
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    @Test
    public void tamperedSignaturesAreRefused() throws Exception {
        // The signature is round-tripped through a UTF-8 String so that text replacement can
        // change the signed content.
        String enveloping = new String(sign(XML, false, SignatureType.ENVELOPING), "UTF-8");
        // Changing the second item's text alters data covered by a reference digest, so validation
        // must fail at reference validation.
        assertRefused(enveloping.replace("<item>2</item>", "<item>3</item>").getBytes("UTF-8"), null);
        String enveloped = new String(sign(XML, false, SignatureType.ENVELOPED), "UTF-8");
        assertRefused(enveloped.replace("<item>2</item>", "<item>3</item>").getBytes("UTF-8"), null);
        String signingTime = "<xades:SigningTime>";
        // at is the index just past the opening SigningTime tag.
        int at = enveloping.indexOf(signingTime) + signingTime.length();
        // Overwrites the four characters after the tag with 1999, which changes the signed
        // properties, so their reference no longer matches.
        assertRefused((enveloping.substring(0, at) + "1999" + enveloping.substring(at + 4)).getBytes("UTF-8"), null);
        byte[] detached = sign(BINARY, true, SignatureType.DETACHED);
        // Correct detached signature, wrong data: two bytes that differ from BINARY must fail the
        // reference digest.
        assertRefused(detached, new byte[] {9, 9});
    }

    @Test
    public void documentWithoutSignature() throws Exception {
        // getSignatures reports an unsigned document as an empty list and does not throw.
        assertTrue(UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(XML)).isEmpty());
        try {
            // validate does throw here. The catch takes the broader UniXAdESException, and the
            // error code tells "no signature element" apart from a failed reference.
            UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(XML));
            fail("document without signature accepted");
        } catch (UniXAdESException e) {
            assertEquals(PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND, e.getErrorCode());
        }
        try {
            // getContent signals a missing signature with IllegalArgumentException, not with a
            // UniXAdESException.
            content(XML);
            fail("content of an unsigned document");
        } catch (IllegalArgumentException e) {
            // no signature to take the content from
        }
        try {
            // an enveloped signature's content is the document itself
            content(sign(XML, false, SignatureType.ENVELOPED));
            fail("content of an enveloped signature");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }
}
