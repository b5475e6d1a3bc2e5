/*
 * Starts a local PKI with a signer certificate and a time-stamp authority once for the whole
 * class. It builds enveloped XAdES-BES signatures through this provider's XMLSignatureFactory and
 * QualifyingPropertiesFactory, then checks them after a serialize-and-reparse round trip. signBes
 * adds the SignedProperties as a second, typed reference, so editing them breaks validation.
 * validateContext registers Id attributes on every freshly parsed document so that same-document
 * references resolve. The time-stamp test appends a SignatureTimeStamp through an HTTP time-stamp
 * processor, compares the token's imprint with a digest the JDK computes over ds:SignatureValue,
 * and checks that altering the value invalidates the stamp.
 */
package iaik.xml.crypto.xades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.HTTPTSPTimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import standin.pki.LocalPki;

/**
 * XAdES signatures built through the provider's factories as the program builds them: a BES
 * signature validates and its qualifying properties read back, a signature time-stamp from the
 * local TSA makes it XAdES-T and covers the canonical SignatureValue.
 */
public class QualifyingPropertiesFactoryTest {

    /**
     * XAdES 1.3.2 namespace URI, bound to the xades prefix wherever signatures or time-stamps are
     * marshalled.
     */
    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    /**
     * Shared by every test; startPki creates it before the first test and stopPki removes it after
     * the last.
     */
    private static LocalPki pki;

    @BeforeClass
    public static void startPki() throws Exception {
        // The temporary directory holds the PKI's files and is deleted in stopPki.
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
    }

    @AfterClass
    public static void stopPki() {
        // Stops the PKI before its directory is deleted.
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String serialize(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
            new StreamResult(w));
        return w.toString();
    }

    /**
     * A schema-less parse does not treat Id attributes as XML IDs. setIdAttribute marks each one
     * so that references such as #SP-1 or #SigValue-1 can locate their element. Only an attribute
     * named exactly Id, without a namespace, is marked.
     */
    private static void markIds(Document doc) {
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("Id")) {
                e.setIdAttribute("Id", true);
            }
        }
    }

    private static DOMValidateContext validateContext(Document doc) {
        // The Ids must be registered before the context dereferences any reference, so marking
        // comes first.
        markIds(doc);
        DOMValidateContext vc = new DOMValidateContext(pki.getSignerCertificate().getPublicKey(),
            doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        return vc;
    }

    private static XAdESSignature unmarshal(Document doc, DOMValidateContext vc) throws Exception {
        // The cast holds because this provider unmarshals signatures into XAdESSignature objects.
        return (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider())
            .unmarshalXMLSignature(vc);
    }

    /** An enveloped XAdES-BES signature over doc, made like the program's XAdESSignatureHandler. */
    private static XAdESSignature signBes(Document doc, Date signingTime) throws Exception {
        X509Certificate cert = pki.getSignerCertificate();
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qpf = QualifyingPropertiesFactory.getInstance("DOM",
            new XSecProvider());

        List<Object> certIds = new ArrayList<Object>();
        // The CertID carries the SHA-256 digest of the signer certificate, which the first test
        // checks against the DER encoding.
        certIds.add(qpf.newCertID(null, cert, fac.newDigestMethod(DigestMethod.SHA256, null)));
        // Only SigningTime and SigningCertificate are set; the other optional signed signature
        // properties are null.
        SignedSignatureProperties ssp = qpf.newSignedSignatureProperties(qpf
            .newSigningTime(signingTime), qpf.newSigningCertificate(certIds), null, null, null,
            "SSP-1");
        List<Object> formats = new ArrayList<Object>();
        // #Ref-1 points at the Id of the enveloped reference created below, tying the format
        // description to the signed document.
        formats.add(qpf.newDataObjectFormat("the document", null, "text/xml", null, "#Ref-1"));
        SignedDataObjectProperties sdop = qpf.newSignedDataObjectProperties(formats,
            new ArrayList<Object>(), null, null, "SDOP-1");
        // The target #Sig-1 must equal the Id passed to newXMLSignature; the first test reads it
        // back. The UnsignedProperties carry only the Id UP-1.
        QualifyingProperties qp = qpf.newQualifyingProperties(qpf.newSignedProperties(ssp, sdop,
            "SP-1"), qpf.newUnsignedProperties(null, null, "UP-1"), "#Sig-1", "QP-1");

        List<Reference> refs = new ArrayList<Reference>();
        refs.add(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null), Collections
            .singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
            null, "Ref-1"));
        // The #SP-1 reference with the SignedProperties type puts the signed properties under the
        // signature. This is why the text/plain edit in the first test fails validation.
        refs.add(fac.newReference("#SP-1", fac.newDigestMethod(DigestMethod.SHA256, null), null,
            "http://uri.etsi.org/01903#SignedProperties", null));
        SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(
            CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, (C14NMethodParameterSpec) null), fac
            .newSignatureMethod(SignatureMethod.RSA_SHA256, null), refs);
        KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM", new XSecProvider());
        // The certificate goes into KeyInfo as X509Data and the qualifying properties into a
        // ds:Object. Sig-1 is the signature Id and SigValue-1 is the SignatureValue Id that the
        // time-stamp test references.
        XAdESSignature sig = (XAdESSignature) fac.newXMLSignature(si, kif.newKeyInfo(Collections
            .singletonList(kif.newX509Data(Collections.singletonList(cert)))), Collections
            .singletonList(fac.newXMLObject(Collections.singletonList(qp), null, null, null)),
            "Sig-1", "SigValue-1");

        // The signature is appended under the document's root, which the enveloped transform on
        // Ref-1 then excludes.
        DOMSignContext sc = new DOMSignContext(pki.getSignerKey(), doc.getDocumentElement());
        sc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        sc.putNamespacePrefix(XADES, "xades");
        sig.sign(sc);
        return sig;
    }

    @Test
    public void besSignatureValidatesAndItsPropertiesReadBack() throws Exception {
        // Cuts off milliseconds (12345 ms becomes 12000 ms) so the date read back from the
        // serialized SigningTime can compare equal.
        Date signingTime = new Date(System.currentTimeMillis() / 1000 * 1000);
        Document doc = parse("<doc><item>1</item></doc>");
        signBes(doc, signingTime);
        String signed = serialize(doc);

        // Reparsing discards the in-memory objects, so everything below comes from the serialized
        // text alone.
        doc = parse(signed);
        DOMValidateContext vc = validateContext(doc);
        XAdESSignature sig = unmarshal(doc, vc);
        assertTrue(sig.validate(vc));
        // The JDK validates the same context and checks only the core signature, not the XAdES
        // properties.
        assertTrue(XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(vc).validate(vc));

        QualifyingProperties qp = sig.getQualifyingProperties();
        assertEquals("#Sig-1", qp.getTarget());
        SignedSignatureProperties ssp = qp.getSignedProperties().getSignedSignatureProperties();
        assertEquals(signingTime, ssp.getSigningTime().getDate());
        X509Certificate cert = pki.getSignerCertificate();
        CertID certId = (CertID) ssp.getSigningCertificate().getCertIDs().get(0);
        assertEquals(DigestMethod.SHA256, certId.getCertDigest().getDigestMethod().getAlgorithm());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()), certId
            .getCertDigest().getDigestValue());
        assertEquals(cert.getSerialNumber(), certId.getIssuerSerial().getSerialNumber());
        // Compares issuer names as X500Principal values rather than strings, so differences in
        // string formatting of the same name do not matter.
        assertEquals(cert.getIssuerX500Principal(), new X500Principal(certId.getIssuerSerial()
            .getIssuerName()));
        DataObjectFormat dof = (DataObjectFormat) qp.getSignedProperties()
            .getSignedDataObjectProperties().getDataObjectFormats().get(0);
        assertEquals("text/xml", dof.getMIMEType());
        assertEquals("#Ref-1", dof.getObjectReference().getURI());

        // the signed properties are covered by the signature
        doc = parse(signed.replace("text/xml", "text/plain"));
        vc = validateContext(doc);
        assertFalse(unmarshal(doc, vc).validate(vc));
    }

    @Test
    public void signatureTimeStampCoversTheCanonicalSignatureValue() throws Exception {
        Document doc = parse("<doc><item>1</item></doc>");
        // The signing time is not compared here, so it is not truncated.
        XAdESSignature sig = signBes(doc, new Date());

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory qpf = QualifyingPropertiesFactory.getInstance("DOM",
            new XSecProvider());
        // The stamp is built with inclusive canonicalization, which determines the canonical form
        // of ds:SignatureValue that is digested for the imprint.
        SignatureTimeStamp sts = qpf.newSignatureTimeStamp(null, fac.newCanonicalizationMethod(
            CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), "TS-1", null);
        DOMExtensionContext ectx = new DOMExtensionContext();
        ectx.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        ectx.putNamespacePrefix(XADES, "xades");
        // The processor is registered under this key and sends the time-stamp request to the local
        // TSA over HTTP.
        ectx.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor",
            new HTTPTSPTimeStampProcessor(pki.getTsaUrl()));
        // The stamp is added to the signature that already sits in doc, so the serialization below
        // includes it.
        sig.appendSignatureTimeStamp(sts, ectx);
        String signed = serialize(doc);

        doc = parse(signed);
        DOMValidateContext vc = validateContext(doc);
        sig = unmarshal(doc, vc);
        assertTrue(sig.validate(vc));
        List<?> stamps = sig.getQualifyingProperties().getUnsignedProperties()
            .getUnsignedSignatureProperties().getSignatureTimeStamps();
        // Exactly one stamp is expected, the one appended above.
        assertEquals(1, stamps.size());
        SignatureTimeStamp stamp = (SignatureTimeStamp) stamps.get(0);
        assertTrue(stamp.validate(vc));
        // Decodes the token's DER bytes with Bouncy Castle, so the TSTInfo values are read without
        // relying on the provider's parsing.
        TimeStampTokenInfo info = new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(
            ((TSPTimeStampToken) stamp.getTimeStampToken()).getDEREncoded())).getTimeStampInfo();
        // The provider's token must report the same TSA certificate and generation time as the
        // decoded TSTInfo.
        assertEquals(pki.getTsaCertificate(), stamp.getTimeStampToken().getTSACertificate());
        assertEquals(info.getGenTime(), stamp.getTimeStampToken().getTime());

        // the JDK digests the inclusive canonical form of ds:SignatureValue for the imprint check
        assertEquals("2.16.840.1.101.3.4.2.1", info.getMessageImprintAlgOID().getId());
        XMLSignatureFactory jdk = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        // A JDK reference to #SigValue-1 with an inclusive canonicalization transform. Signing the
        // throwaway signature below computes its digest, which ref.getDigestValue then returns.
        Reference ref = jdk.newReference("#SigValue-1", jdk.newDigestMethod(DigestMethod.SHA256,
            null), Collections.singletonList(jdk.newTransform(CanonicalizationMethod.INCLUSIVE,
            (TransformParameterSpec) null)), null, null);
        Document copy = parse(signed);
        // Without registered Ids the JDK could not resolve #SigValue-1 in the copy.
        markIds(copy);
        jdk.newXMLSignature(jdk.newSignedInfo(jdk.newCanonicalizationMethod(
            CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), jdk
            .newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref)),
            null).sign(new DOMSignContext(pki.getSignerKey(), copy.getDocumentElement()));
        // Equal bytes show that the TSA stamped exactly the digest of the inclusive canonical
        // SignatureValue.
        assertArrayEquals(ref.getDigestValue(), info.getMessageImprintDigest());

        // a changed signature value no longer matches the token
        String value = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0)
            .getTextContent().trim();
        // Swaps only the first character: a value starting with A gets B and any other first
        // character becomes A, so the result always differs. For example, Xy9 becomes Ay9.
        String other = (value.charAt(0) == 'A' ? "B" : "A") + value.substring(1);
        // The value was trimmed above, so it matches the serialized text regardless of surrounding
        // whitespace.
        doc = parse(signed.replace(value, other));
        vc = validateContext(doc);
        sig = unmarshal(doc, vc);
        stamp = (SignatureTimeStamp) sig.getQualifyingProperties().getUnsignedProperties()
            .getUnsignedSignatureProperties().getSignatureTimeStamps().get(0);
        // The stamp still unmarshals, but its imprint no longer matches the altered
        // SignatureValue, so validation returns false.
        assertFalse(stamp.validate(vc));
    }
}
