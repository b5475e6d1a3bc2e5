package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every signXML/signBinary form and its qualified variant, for the three signature types, with the
 * sign properties the applet sets; each result validates with the JDK and carries XAdES-BES
 * properties.
 */
public class XAdESSignFormsTest extends XAdESTestSupport {

    static final byte[] XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><item Id=\"a\">1</item><item Id=\"b\">2</item></doc>"
            .getBytes();
    static final byte[] BINARY = {0, 1, 2, 3, (byte) 0xff, 'b', 'i', 'n'};

    private interface Form {
        void sign(UniXAdES xades, SignatureType type, ByteArrayOutputStream out) throws Exception;
    }

    /** Signs with each type in turn and checks the result; returns the last one. */
    private static byte[] check(Form form, X509Certificate signer, String detachedUri, byte[] data, SignatureType... types) throws Exception {
        ByteArrayOutputStream out = null;
        for (SignatureType type : types) {
            out = new ByteArrayOutputStream();
            form.sign(service("policy/xades.xml"), type, out);
            Document doc = parse(out.toByteArray());
            assertEquals(type == SignatureType.ENVELOPED ? "doc" : "Signature", doc.getDocumentElement().getLocalName());
            Map<String, byte[]> detached = type == SignatureType.DETACHED ? Collections.singletonMap(detachedUri, data) : null;
            assertEquals(Collections.singletonList(signer), assertValidWithJdk(doc, detached));
            // data given by stream only has no file name, hence no data object format
            assertBesProperties(doc, detachedUri.contains("."), true);
            assertEquals("signer-key", doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyName").item(0).getTextContent());
        }
        return out.toByteArray();
    }

    /** The plain forms take the non-qualified signer, the qualified forms the qualified one, as the applet chooses. */
    static X509Certificate cert() {
        return pki.getSigner2Certificate();
    }

    static PrivateKey key() {
        return pki.getSigner2Key();
    }

    static X509Certificate qcert() {
        return pki.getSignerCertificate();
    }

    static PrivateKey qkey() {
        return pki.getSignerKey();
    }

    @Test
    public void signXmlWholeDocument() throws Exception {
        check((x, t, o) -> x.signXML(new ByteArrayInputStream(XML), new URI("file:/tmp/doc.xml"), cert(), key(), t, o),
                cert(), "doc.xml", XML, SignatureType.values());
        check((x, t, o) -> x.signXMLQualified(new ByteArrayInputStream(XML), new URI("file:/tmp/doc.xml"), qcert(), qkey(), t, o),
                qcert(), "doc.xml", XML, SignatureType.values());
    }

    @Test
    public void signXmlByElementIds() throws Exception {
        byte[] enveloping = check((x, t, o) -> x.signXML(new ByteArrayInputStream(XML), "//*[@Id='a']", cert(), key(), t, o),
                cert(), "DetachedReference_1", XML, SignatureType.DETACHED, SignatureType.ENVELOPED, SignatureType.ENVELOPING);
        // only the selected element is enveloped
        NodeList items = parse(enveloping).getElementsByTagName("item");
        assertEquals(1, items.getLength());
        assertEquals("a", ((Element) items.item(0)).getAttribute("Id"));
    }

    @Test
    public void signXmlByXPath() throws Exception {
        check((x, t, o) -> x.signXML(new ByteArrayInputStream(XML), new URI("file:/tmp/doc.xml"), "/doc/item[2]", cert(), key(), t, o),
                cert(), "doc.xml", XML, SignatureType.values());
        check((x, t, o) -> x.signXMLQualified(new ByteArrayInputStream(XML), new URI("file:/tmp/doc.xml"), "/doc/item[2]", qcert(), qkey(), t, o),
                qcert(), "doc.xml", XML, SignatureType.values());
        // an enveloped reference applies the expression only with the XPath form of the enveloped transform
        System.setProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", "true");
        try {
            byte[] enveloped = check((x, t, o) -> x.signXML(new ByteArrayInputStream(XML), new URI("file:/tmp/doc.xml"), "/doc/item[2]",
                    cert(), key(), t, o), cert(), "doc.xml", XML, SignatureType.ENVELOPED);
            // the first item lies outside the selection
            String text = new String(enveloped, "UTF-8");
            assertTrue(text.contains("<item Id=\"a\">1</item>"));
            assertValidWithJdk(parse(text.replace("<item Id=\"a\">1</item>", "<item Id=\"a\">9</item>").getBytes("UTF-8")), null);
        } finally {
            System.clearProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform");
        }
    }

    @Test
    public void signBinary() throws Exception {
        check((x, t, o) -> x.signBinary(new ByteArrayInputStream(BINARY), new URI("file:/tmp/data.bin"), cert(), key(), t, o),
                cert(), "data.bin", BINARY, SignatureType.ENVELOPING, SignatureType.DETACHED);
        check((x, t, o) -> x.signBinaryQualified(new ByteArrayInputStream(BINARY), new URI("file:/tmp/data.bin"), qcert(), qkey(), t, o),
                qcert(), "data.bin", BINARY, SignatureType.ENVELOPING, SignatureType.DETACHED);
    }
}
