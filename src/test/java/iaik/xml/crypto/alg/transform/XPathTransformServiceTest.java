/*
 * Signs a fixed document through this provider's DOM XMLSignatureFactory using either an XPath or
 * an XPath Filter 2 transform, then serializes it. It then changes one text node at a time and
 * validates the result with both this provider and the JDK's XMLDSig provider. sign builds and
 * applies the signature, and checkSelection reparses each edited string through validate. Whether
 * a text lies inside the transform's selection shows in the outcome: an edit to a selected text
 * must break the signature, and an edit to any other text must leave it valid. Each test generates
 * a fresh RSA key pair, signing with its private key and validating with its public key.
 */
package iaik.xml.crypto.alg.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

import iaik.xml.crypto.XSecProvider;

/**
 * References filtered by the XPath and XPath Filter 2 transforms of this provider cover exactly the
 * nodes their expressions select: the JDK agrees on the digest, a change outside the selection
 * keeps the signature valid and a change inside it breaks it, for both implementations.
 */
public class XPathTransformServiceTest {

    /**
     * Each text is upper-case and differs from the others, so one String.replace with its
     * lower-case form alters exactly that node. The p:note sits inside p:item, which lets a filter
     * keep a parent while dropping its child.
     */
    private static final String DOC = "<doc xmlns=\"urn:test\" xmlns:p=\"urn:p\">"
        + "<p:item a=\"1\">ITEM-TEXT<p:note>NOTE-TEXT</p:note></p:item>"
        + "<other>OTHER-TEXT</other>" + "<p:extra>EXTRA-TEXT</p:extra>" + "</doc>";

    /**
     * Binds the p prefix that the expressions use to the document's urn:p namespace; without it
     * names such as //p:item could not resolve.
     */
    private static final Map<String, String> NS = Collections.singletonMap("p", "urn:p");

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed: without it getElementsByTagNameNS finds no ds:Signature
        // and the namespaced XPath tests match nothing.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Reparses the serialized text, so validation sees only the written bytes. It then validates
     * the first ds:Signature with the public key through the given factory and returns the boolean
     * result.
     */
    private static boolean validate(String xml, KeyPair kp, XMLSignatureFactory fac)
        throws Exception {
        Document doc = parse(xml);
        DOMValidateContext vc = new DOMValidateContext(kp.getPublic(), doc.getElementsByTagNameNS(
            XMLSignature.XMLNS, "Signature").item(0));
        return fac.unmarshalXMLSignature(vc).validate(vc);
    }

    /** Signs DOC through this provider with the given transforms and returns it serialized. */
    private static String sign(KeyPair kp, List<Transform> transforms) throws Exception {
        // The empty URI references the whole document, so the transforms alone decide which nodes
        // feed the SHA-256 digest.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
            transforms, null, null);
        XMLSignature sig = fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(
            CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), fac
            .newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref)),
            null);
        Document doc = parse(DOC);
        // The signature is appended under the root element, so each transform chain must exclude
        // it; otherwise the SignatureValue would have to be part of its own digest.
        DOMSignContext sc = new DOMSignContext(kp.getPrivate(), doc.getDocumentElement());
        // Gives the signature elements the ds prefix, the same prefix that the filter expression
        // uses for ds:Signature.
        sc.setDefaultNamespacePrefix("ds");
        sig.sign(sc);
        StringWriter w = new StringWriter();
        // An identity Transformer writes the DOM out as text; the edits below work on this string.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
            new StreamResult(w));
        return w.toString();
    }

    /** Changes each text and checks whether both implementations still accept the signature. */
    private static void checkSelection(String signed, KeyPair kp, String[] selected,
        String[] notSelected) throws Exception {
        // One factory comes from this provider and the other from the JDK's built-in XMLDSig
        // provider, so every case is checked by both.
        XMLSignatureFactory engine = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        // The unedited document must validate first, so any failure below can only come from the
        // edit.
        assertTrue(validate(signed, kp, jdk));
        assertTrue(validate(signed, kp, engine));
        for (String text : selected) {
            // Every occurrence is lower-cased. assertNotEquals proves the text really occurs in
            // the output, so a misspelled entry in the lists cannot pass without being detected.
            String changed = signed.replace(text, text.toLowerCase());
            assertNotEquals(signed, changed);
            // A selected text is covered by the digest, so changing it must make validation return
            // false; the text is the assertion message.
            assertEquals(text, false, validate(changed, kp, jdk));
            assertEquals(text, false, validate(changed, kp, engine));
        }
        for (String text : notSelected) {
            String changed = signed.replace(text, text.toLowerCase());
            assertNotEquals(signed, changed);
            // A text outside the selection is not digested, so the signature must stay valid after
            // the change.
            assertEquals(text, true, validate(changed, kp, jdk));
            assertEquals(text, true, validate(changed, kp, engine));
        }
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA matches the RSA-SHA256 signature method used in sign.
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    @Test
    public void xpathFilterSelectsTheNodesItNames() throws Exception {
        KeyPair kp = keyPair();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        // the expression the program uses in place of the enveloped transform, here also leaving out
        // the note
        Transform xpath = fac.newTransform(Transform.XPATH, new XPathFilterParameterSpec(
            "not(ancestor-or-self::ds:Signature) and not(ancestor-or-self::p:note)", NS));
        String signed = sign(kp, Collections.singletonList(xpath));
        checkSelection(signed, kp, new String[] { "ITEM-TEXT", "OTHER-TEXT", "EXTRA-TEXT" },
            new String[] { "NOTE-TEXT" });
    }

    @Test
    public void xpathFilter2IntersectSubtractUnion() throws Exception {
        KeyPair kp = keyPair();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        List<XPathType> xpaths = new ArrayList<XPathType>();
        // The Filter 2 steps apply in order. INTERSECT keeps the p:item subtree, which holds
        // ITEM-TEXT and NOTE-TEXT.
        xpaths.add(new XPathType("//p:item", XPathType.Filter.INTERSECT, NS));
        // SUBTRACT then removes the p:note subtree, leaving only ITEM-TEXT.
        xpaths.add(new XPathType("//p:note", XPathType.Filter.SUBTRACT, NS));
        // UNION then adds the p:extra subtree, giving ITEM-TEXT and EXTRA-TEXT; OTHER-TEXT is
        // never part of the set.
        xpaths.add(new XPathType("//p:extra", XPathType.Filter.UNION, NS));
        List<Transform> transforms = new ArrayList<Transform>();
        // The enveloped transform runs first and passes the document to the Filter 2 transform
        // without the signature.
        transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transforms.add(fac.newTransform(Transform.XPATH2, new XPathFilter2ParameterSpec(xpaths)));
        String signed = sign(kp, transforms);
        checkSelection(signed, kp, new String[] { "ITEM-TEXT", "EXTRA-TEXT" }, new String[] {
            "NOTE-TEXT", "OTHER-TEXT" });
    }
}
