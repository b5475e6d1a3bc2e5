/*
 * Signs a small XML document as an enveloped signature under the time-stamping policy, checks that
 * the result validates and carries exactly one SignatureTimeStamp, then verifies that stamp
 * independently. The token is decoded from EncapsulatedTimeStamp and validated against the TSA
 * certificate of the test PKI. The expected message imprint is then recomputed outside the code
 * under test: the SignatureValue element is canonicalized with the algorithm named in the stamp,
 * digested with the token's imprint algorithm through a throwaway JDK signature, and compared with
 * the digest inside the token.
 */
package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XAdES-T: with the policy xades_t.xml the signature gets a signature time-stamp from the TSA over
 * its canonicalized SignatureValue.
 */
public class XAdESTimeStampTest extends XAdESTestSupport {

    /** Digest of the canonicalized element with the given Id, computed by the JDK as a reference digest. */
    private static byte[] c14nDigest(Document doc, String id, String c14n, String digestMethod) throws Exception {
        // The provider name "XMLDSig" selects the JDK's built-in XML signature provider, so the
        // reference digest is computed independently of the signing service under test.
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        // The reference selects the element by its Id and applies only the stamp's
        // canonicalization transform, so its digest covers the canonical bytes of that one
        // element.
        javax.xml.crypto.dsig.Reference ref = f.newReference("#" + id, f.newDigestMethod(digestMethod, null),
                Collections.singletonList(f.newTransform(c14n, (TransformParameterSpec) null)), null, null);
        // The inclusive canonicalization and HMAC-SHA1 signature method are there only so that
        // sign() can run; the resulting signature value is never read.
        SignedInfo si = f.newSignedInfo(
                f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod(SignatureMethod.HMAC_SHA1, null), Collections.singletonList(ref));
        // Signing computes each reference digest as a side effect. The Signature element is
        // appended to an element that doc creates but never inserts into its tree, so the parsed
        // signature being checked keeps its content.
        f.newXMLSignature(si, null).sign(new DOMSignContext(new SecretKeySpec(new byte[20], "HmacSHA1"), doc.createElement("scratch")));
        // The digest value is only filled in by the sign() call above.
        return ref.getDigestValue();
    }

    @Test
    public void signatureTimeStampVerifies() throws Exception {
        // Points the time-stamp client at the test PKI's TSA; it is set before signXML, which is
        // the call that requests the stamp.
        System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", pki.getTsaUrl());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service("policy/xades_t.xml").signXML(new ByteArrayInputStream("<doc>T</doc>".getBytes()), new URI("file:/tmp/doc.xml"),
                pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.ENVELOPED, out);

        Document doc = parse(out.toByteArray());
        assertValidWithJdk(doc, null);
        // Exactly one stamp is expected; zero would mean the policy added no time-stamp, and more
        // than one would make item(0) below ambiguous.
        assertEquals(1, doc.getElementsByTagNameNS(XADES_NS, "SignatureTimeStamp").getLength());
        Element stamp = (Element) doc.getElementsByTagNameNS(XADES_NS, "SignatureTimeStamp").item(0);
        // The first CanonicalizationMethod inside the stamp names the transform that was applied
        // to SignatureValue before hashing, and the same transform is reused for the reference
        // digest.
        String c14n = ((Element) stamp.getElementsByTagNameNS(XMLSignature.XMLNS, "CanonicalizationMethod").item(0)).getAttribute("Algorithm");
        // The MIME decoder ignores line breaks, so base64 text wrapped over several lines still
        // decodes.
        byte[] der = java.util.Base64.getMimeDecoder().decode(stamp.getElementsByTagNameNS(XADES_NS, "EncapsulatedTimeStamp").item(0).getTextContent());

        TimeStampToken token = new TimeStampToken(new CMSSignedData(der));
        // Throws if the token was not signed by the TSA certificate, so the imprint compared below
        // is the TSA's own.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(pki.getTsaCertificate()));
        String imprintAlg = token.getTimeStampInfo().getMessageImprintAlgOID().getId();
        // The token's imprint OID is compared with one fixed value: on a match the digest is
        // SHA-1, and any other OID is treated as SHA-256.
        String digestMethod = imprintAlg.equals("1.3.14.3.2.26") ? DigestMethod.SHA1 : DigestMethod.SHA256;
        // The SignatureValue taken is the first in document order, and it must carry an Id for the
        // reference in c14nDigest to resolve.
        String signatureValueId = ((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0)).getAttribute("Id");
        assertArrayEquals(c14nDigest(doc, signatureValueId, c14n, digestMethod), token.getTimeStampInfo().getMessageImprintDigest());
    }
}
