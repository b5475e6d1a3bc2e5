/*
 * Cross-checks this provider's XML signature engine against the JDK's XMLDSig provider in both
 * directions. Enveloped signatures made by the engine are validated by the JDK, and JDK signatures
 * are validated by the engine. Enveloping (RSA-SHA1) and detached (RSA-SHA256) engine signatures
 * are validated by the JDK with secure validation turned off. An unmarshalled engine signature is
 * also marshalled into an empty document and rechecked. Each signature test serializes to a string
 * and reparses it, then makes a one-character edit that must turn validation false. A last test
 * compares the provider's truncated HMAC with the JDK's HmacSHA256.
 */
package iaik.xml.crypto.dsig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.XSecProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enveloped, enveloping and detached signatures made with the engine of this provider are checked
 * with the JDK's own XML signature implementation, and the other way round.
 */
public class XMLSignatureFactoryTest {

    /**
     * The content combines non-ASCII text, an escaped ampersand, a comment, attributes out of
     * sorted order and an empty element. Both canonicalizers must therefore agree on escaping,
     * attribute ordering, comment removal and empty-tag expansion before their digests can match.
     */
    private static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<doc xmlns=\"urn:test\" xmlns:p=\"urn:p\">\n"
        + "  <p:item b=\"2\" a=\"1\">Zażółć &amp; gęślą</p:item>\n"
        + "  <!-- a comment -->\n" + "  <empty/>\n" + "</doc>\n";

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // The bytes are UTF-8, the encoding the XML declaration announces, so the non-ASCII
        // characters parse correctly.
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static String serialize(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
            new StreamResult(w));
        return w.toString();
    }

    private static boolean validateWithJdk(String xml, KeyPair kp) throws Exception {
        Document doc = parse(xml);
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // Exactly one ds:Signature is expected; item(0) would otherwise pick an arbitrary
        // signature.
        assertTrue(nl.getLength() == 1);
        DOMValidateContext vc = new DOMValidateContext(kp.getPublic(), nl.item(0));
        XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        return jdk.unmarshalXMLSignature(vc).validate(vc);
    }

    @Test
    public void envelopedSignatureValidatesWithJdk() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        // The signature is placed inside the signed root, so the enveloped transform has to remove
        // it before digesting.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
            Collections.singletonList(fac.newTransform(Transform.ENVELOPED,
                (TransformParameterSpec) null)), null, null);
        // Uses the literal RSA-SHA256 algorithm URI, the same value as SignatureMethod.RSA_SHA256.
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(
            CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), fac
            .newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
            Collections.singletonList(ref));
        XMLSignature sig = fac.newXMLSignature(si, null);

        Document doc = parse(DOC);
        Element root = doc.getDocumentElement();
        // Supplies the signing key through a KeySelector instead of a bare key, so the engine's
        // key-selector path is exercised.
        DOMSignContext sc = new DOMSignContext(KeySelector.singletonKeySelector(kp.getPrivate()),
            root);
        sc.setDefaultNamespacePrefix("ds");
        sig.sign(sc);

        String signed = serialize(doc);
        assertTrue(signed, validateWithJdk(signed, kp));

        // The attribute lies inside the digested content, so changing a from 1 to 3 must break the
        // reference digest.
        String changed = signed.replace("a=\"1\"", "a=\"3\"");
        assertFalse(changed.equals(signed));
        assertFalse(validateWithJdk(changed, kp));
    }

    private static boolean validateWithEngine(Document doc, KeyPair kp) throws Exception {
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // Unlike the string variant, this overload does not check the signature count; it
        // validates the first ds:Signature it finds.
        DOMValidateContext vc = new DOMValidateContext(kp.getPublic(), nl.item(0));
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        return fac.unmarshalXMLSignature(vc).validate(vc);
    }

    @Test
    public void jdkSignatureValidatesWithEngine() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        Reference ref = jdk.newReference("", jdk.newDigestMethod(DigestMethod.SHA256, null),
            Collections.singletonList(jdk.newTransform(Transform.ENVELOPED,
                (TransformParameterSpec) null)), null, null);
        // This test uses exclusive canonicalization, so the engine's exclusive canonicalizer has
        // to reproduce the JDK's SignedInfo bytes.
        SignedInfo si = jdk.newSignedInfo(jdk.newCanonicalizationMethod(
            CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null), jdk
            .newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
            Collections.singletonList(ref));
        Document doc = parse(DOC);
        jdk.newXMLSignature(si, null).sign(new DOMSignContext(kp.getPrivate(),
            doc.getDocumentElement()));

        String signed = serialize(doc);
        assertTrue(validateWithEngine(parse(signed), kp));
        // Changing b from 2 to 5 alters signed content, so the engine must reject the edited
        // document.
        assertFalse(validateWithEngine(parse(signed.replace("b=\"2\"", "b=\"5\"")), kp));
    }

    private static boolean validateWithJdk(Document doc, KeyPair kp, String baseUri)
        throws Exception {
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        DOMValidateContext vc = new DOMValidateContext(kp.getPublic(), nl.item(0));
        // RSA-SHA1, SHA-1 and file: references are refused by the JDK under secure validation
        vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // A base URI is needed only for the detached reference; callers pass null for
        // same-document references.
        vc.setBaseURI(baseUri);
        return XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(vc).validate(vc);
    }

    private static CanonicalizationMethod c14n(XMLSignatureFactory fac) throws Exception {
        return fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
            (C14NMethodParameterSpec) null);
    }

    /** Signs DOC enveloped in a ds:Object of the signature, with RSA-SHA1, and serializes it. */
    private static String signEnveloping(XMLSignatureFactory fac, KeyPair kp) throws Exception {
        // Wraps a freshly parsed copy of DOC in a ds:Object with Id obj, which the #obj reference
        // points at.
        XMLObject obj = fac.newXMLObject(Collections.singletonList(new DOMStructure(parse(DOC)
            .getDocumentElement())), "obj", null, null);
        Reference ref = fac.newReference("#obj", fac.newDigestMethod(DigestMethod.SHA1, null));
        XMLSignature sig = fac.newXMLSignature(fac.newSignedInfo(c14n(fac), fac.newSignatureMethod(
            SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref)), null, Collections
            .singletonList(obj), null, null);
        // The signature becomes the root of an empty document, which makes it enveloping.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        sig.sign(new DOMSignContext(kp.getPrivate(), doc));
        return serialize(doc);
    }

    @Test
    public void envelopingAndDetachedSignaturesValidateWithJdk() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String signed = signEnveloping(fac, kp);
        assertTrue(signed, validateWithJdk(parse(signed), kp, null));
        // The changed character lies inside the ds:Object, so the SHA-1 digest of #obj no longer
        // matches.
        assertFalse(validateWithJdk(parse(signed.replace("gęślą", "gęśla")), kp, null));

        // detached, RSA-SHA256: the signed data is a file next to the signature
        File dir = Files.createTempDirectory("detached").toFile();
        File data = new File(dir, "data.txt");
        Files.write(data.toPath(), "detached data".getBytes(StandardCharsets.UTF_8));
        // The relative URI data.txt is resolved against the base URI set on the sign context. With
        // no transforms, the digest covers the file's raw bytes.
        Reference ref = fac.newReference("data.txt", fac.newDigestMethod(DigestMethod.SHA256, null));
        XMLSignature sig = fac.newXMLSignature(fac.newSignedInfo(c14n(fac), fac.newSignatureMethod(
            SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref)), null);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        DOMSignContext sc = new DOMSignContext(kp.getPrivate(), doc);
        // File.toURI adds a trailing slash for an existing directory, so data.txt resolves to a
        // file inside dir and not beside it.
        String base = dir.toURI().toString();
        sc.setBaseURI(base);
        sig.sign(sc);
        signed = serialize(doc);
        assertTrue(signed, validateWithJdk(parse(signed), kp, base));
        // Only the file changes and the signature text stays the same, so the reference digest
        // stops matching.
        Files.write(data.toPath(), "detached datA".getBytes(StandardCharsets.UTF_8));
        assertFalse(validateWithJdk(parse(signed), kp, base));
        data.delete();
        dir.delete();
    }

    @Test
    public void unmarshalledSignatureMarshalsIntoANewDocument() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        Document signed = parse(signEnveloping(fac, kp));
        // For an enveloping signature the document element is the ds:Signature itself.
        DOMValidateContext vc = new DOMValidateContext(kp.getPublic(), signed.getDocumentElement());
        XMLSignature read = fac.unmarshalXMLSignature(vc);
        Document copy = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        ((iaik.xml.crypto.dom.DOMStructure) read).marshal(new DOMSignContext(kp.getPrivate(), copy),
            copy, null);
        assertTrue(validateWithJdk(parse(serialize(copy)), kp, null));
    }

    @Test
    public void truncatedHmacFitsTheCallersBuffer() throws Exception {
        javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(
            "hmac key".getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance(
            "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256", new XSecProvider());
        // HMACParameterSpec(128) truncates the tag to 128 bits, which is 16 bytes.
        // Mac.doFinal(byte[], int) throws ShortBufferException if the MAC length exceeds the space
        // left in the buffer, so the 16-byte buffer checks the truncated length.
        mac.init(key, new javax.xml.crypto.dsig.spec.HMACParameterSpec(128));
        mac.update(DOC.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16];
        mac.doFinal(out, 0);
        javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA256");
        jdk.init(key);
        // The expected value is the first 16 bytes of the full 32-byte HmacSHA256 tag computed by
        // the JDK.
        assertArrayEquals(Arrays.copyOf(jdk.doFinal(DOC.getBytes(StandardCharsets.UTF_8)), 16), out);
    }
}
