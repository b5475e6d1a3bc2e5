/*
 * Signs five references in one signature, once with sign and once with signQualified. They are
 * binary detached, XML enveloped, XML detached, binary enveloping and XML enveloping. The service
 * used has only the policy set. check parses each result, validates it with the JDK while serving
 * the two detached data by file name, and counts references and properties. references builds new
 * streams on every call because each signing reads its input to the end.
 */
package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.crypto.dsig.XMLSignature;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * One signature over several data, binary and XML, of all three kinds, as the applet signs many
 * sources at once.
 */
public class XAdESMultiReferenceTest extends XAdESTestSupport {

    private static final byte[] XML = "<doc><item>1</item></doc>".getBytes();
    private static final byte[] BINARY = {1, 2, 3, 4, 5};

    /**
     * Called once per signing: the streams inside are consumed, so the second signing needs new
     * ones.
     */
    private static Reference[] references() throws Exception {
        return new Reference[] {
            new Reference(true, SignatureType.DETACHED, new URI("file:/tmp/a.bin"), new ByteArrayInputStream(BINARY)),
            new Reference(false, SignatureType.ENVELOPED, new URI("file:/tmp/host.xml"), new ByteArrayInputStream(XML)),
            new Reference(false, SignatureType.DETACHED, new URI("file:/tmp/b.xml"), new ByteArrayInputStream(XML)),
            new Reference(true, SignatureType.ENVELOPING, new URI("file:/tmp/c.bin"), new ByteArrayInputStream(BINARY)),
            new Reference(false, SignatureType.ENVELOPING, new URI("file:/tmp/d.xml"), new ByteArrayInputStream(XML))
        };
    }

    private static void check(byte[] signed) throws Exception {
        Document doc = parse(signed);
        // The enveloped reference makes the root of host.xml the root of the output, with the
        // signature placed inside it.
        assertEquals("doc", doc.getDocumentElement().getLocalName());
        Map<String, byte[]> detached = new HashMap<String, byte[]>();
        // Keys are the file names of the detached URIs and are matched against each Reference URI
        // by the JDK check.
        detached.put("a.bin", BINARY);
        detached.put("b.xml", XML);
        assertValidWithJdk(doc, detached);
        // five data references and the one to the signed properties
        assertEquals(6, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").getLength());
        // Every reference has a file name in its URI, so each gets its own data object format.
        assertEquals(5, doc.getElementsByTagNameNS(XADES_NS, "DataObjectFormat").getLength());
        // Commitment is false because this class's service sets no commitment type.
        assertBesProperties(doc, true, false);
        // No key name is put into the sign properties here, so KeyInfo must hold no KeyName.
        assertEquals(0, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "KeyName").getLength());
    }

    /** The applet's service with no commitment type or key name set. */
    private static UniXAdES service() throws Exception {
        UniXAdES xades = UniXAdESFactory.getInstance();
        // Unlike the support class's service, no sign properties are put after loading the policy.
        xades.setSignaturePolicy(XAdESMultiReferenceTest.class.getClassLoader().getResourceAsStream("policy/xades.xml"));
        return xades;
    }

    @Test
    public void signAndSignQualifiedManyReferences() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service().sign(pki.getSigner2Certificate(), pki.getSigner2Key(), out, references());
        check(out.toByteArray());

        out = new ByteArrayOutputStream();
        service().signQualified(pki.getSignerCertificate(), pki.getSignerKey(), out, references());
        check(out.toByteArray());
    }
}
