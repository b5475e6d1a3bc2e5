/*
 * Signs a small XML document twice, then verifies each signature up to XADES_C and inspects the
 * extended output. The first case is plain and detached, made with the second signer; the second
 * is qualified and enveloping, made with the first signer. sign produces the input bytes, and the
 * test method passes them together with the original data to the factory's verifier. check parses
 * the result, validates it with the JDK and looks for the certificate and revocation references.
 */
package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Collections;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES-C: verifying a fresh signature (detached, enveloping) up to ValidationDataFormat.XADES_C
 * writes the complete certificate and revocation references (from the CRL stand-in) into it.
 */
public class XAdESCTest extends XAdESTestSupport {

    /**
     * The same bytes are both the signed content and the detached data handed to the verifier and
     * to the JDK check, so every call must see identical content.
     */
    private static final byte[] XML = "<doc>C</doc>".getBytes();

    private static byte[] sign(boolean qualified) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (qualified) {
            service("policy/xades.xml").signXMLQualified(new ByteArrayInputStream(XML), new URI("file:/tmp/doc.xml"),
                    pki.getSignerCertificate(), pki.getSignerKey(), SignatureType.ENVELOPING, out);
        } else {
            service("policy/xades.xml").signXML(new ByteArrayInputStream(XML), new URI("file:/tmp/doc.xml"),
                    pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.DETACHED, out);
        }
        return out.toByteArray();
    }

    private static void check(byte[] extended) throws Exception {
        Document doc = parse(extended);
        // The map key must equal the Reference URI the signer wrote, here the file name of the
        // signing URI; for the enveloping signature no reference asks for it and the map goes
        // unused.
        assertValidWithJdk(doc, Collections.singletonMap("doc.xml", XML));
        // the signer's path holds just the CA beside the signer certificate itself
        Element certRefs = (Element) doc.getElementsByTagNameNS(XADES_NS, "CompleteCertificateRefs").item(0);
        // Exactly one Cert entry is expected, and its digest must be SHA-1 over the CA
        // certificate's DER encoding in Base64; trim drops whitespace the serializer may put
        // around the text.
        assertEquals(1, certRefs.getElementsByTagNameNS(XADES_NS, "Cert").getLength());
        String digest = certRefs.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0).getTextContent();
        assertEquals(java.util.Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest(pki.getCaCertificate().getEncoded())), digest.trim());
        Element revRefs = (Element) doc.getElementsByTagNameNS(XADES_NS, "CompleteRevocationRefs").item(0);
        // Either kind of revocation reference satisfies the check; only the sum of both counts
        // must be positive.
        assertTrue(revRefs.getElementsByTagNameNS(XADES_NS, "CRLRef").getLength()
                + revRefs.getElementsByTagNameNS(XADES_NS, "OCSPRef").getLength() > 0);
    }

    @Test
    public void verifyAndVerifyQualifiedWriteCompleteReferences() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The signature and the data it covers arrive as separate streams, and the extended
        // document is written to out.
        UniXAdESFactory.getInstance().verify(new ByteArrayInputStream(sign(false)),
                new ByteArrayInputStream(XML), ValidationDataFormat.XADES_C, out);
        check(out.toByteArray());

        out = new ByteArrayOutputStream();
        UniXAdESFactory.getInstance().verifyQualified(new ByteArrayInputStream(sign(true)),
                new ByteArrayInputStream(XML), ValidationDataFormat.XADES_C, out);
        check(out.toByteArray());
    }
}
