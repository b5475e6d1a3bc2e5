/*
 * Builds a SignerRules SEQUENCE by hand with the iaik ASN.1 classes. The tests then check that the
 * SignerRules encoding is DER that Bouncy Castle parses into the same structure and re-encodes
 * byte for byte, and that decoding returns the same fields. They also check that indefinite-length
 * BER input decodes to the same value as DER, and that the streaming DerInputStream reader and
 * implicit context tagging agree with Bouncy Castle. Each test starts from signerRules().
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.junit.Test;

/** SignerRules through DER encoding and decoding, checked against Bouncy Castle. */
public class SignerRulesTest {

    /**
     * Second OID of the signed-attributes sequence; the tests look it up at index 1.
     */
    private static final String SIGNING_TIME = "1.2.840.113549.1.9.5";

    /**
     * Five components in a fixed order: BOOLEAN true, a SEQUENCE of two OIDs (content type, then
     * SIGNING_TIME), an empty SEQUENCE, and ENUMERATED 2 and 1 under explicit tags [0] and [1].
     * Tests address them by position.
     */
    private static SEQUENCE signerRules() {
        SEQUENCE signed = new SEQUENCE();
        signed.addComponent(ObjectID.contentType);
        signed.addComponent(new ObjectID(SIGNING_TIME));
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(new BOOLEAN(true));
        seq.addComponent(signed);
        seq.addComponent(new SEQUENCE());
        seq.addComponent(new CON_SPEC(0, new ENUMERATED(2)));
        seq.addComponent(new CON_SPEC(1, new ENUMERATED(1)));
        return seq;
    }

    @Test
    public void derRoundTrip() throws Exception {
        byte[] der = DerCoder.encode(new SignerRules(signerRules()).toASN1Object());

        // Parsed by Bouncy Castle so that the checks do not depend on iaik's decoder agreeing with
        // its own encoder.
        ASN1Sequence bc = (ASN1Sequence) new ASN1InputStream(der).readObject();
        assertEquals(5, bc.size());
        assertTrue(((ASN1Boolean) bc.getObjectAt(0)).isTrue());
        ASN1Sequence signed = (ASN1Sequence) bc.getObjectAt(1);
        assertEquals(new ASN1ObjectIdentifier(SIGNING_TIME), signed.getObjectAt(1));
        ASN1TaggedObject ref = (ASN1TaggedObject) bc.getObjectAt(3);
        assertEquals(0, ref.getTagNo());
        assertTrue(ref.isExplicit());
        assertEquals(2, ((ASN1Enumerated) ref.getExplicitBaseObject()).intValueExact());
        // Re-encoding Bouncy Castle's parse as DER gives identical bytes only if the iaik output
        // is already canonical DER.
        assertArrayEquals(bc.getEncoded("DER"), der);

        SignerRules decoded = new SignerRules(DerCoder.decode(der));
        assertEquals(Boolean.TRUE, decoded.getExternalSignedData());
        assertEquals(ObjectID.contentType, decoded.getMandatedSignedAttr().getObjectsIDs().get(0));
        // Index 3 of the fixture is the [0] tag holding ENUMERATED 2, which SignerRules exposes as
        // the mandated certificate reference.
        assertEquals(2, decoded.getMandatedCertificateRef().getCertRefReq());
        // Decoding and encoding again must be lossless.
        assertArrayEquals(der, DerCoder.encode(decoded.toASN1Object()));
    }

    @Test
    public void indefiniteLengthInput() throws Exception {
        byte[] der = DerCoder.encode(signerRules());
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Rebuilds the five components as a BERSequence, with each tagged element wrapped as a
        // BERTaggedObject, so that both the outer sequence and the tags are written with
        // indefinite length.
        for (Object o : (ASN1Sequence) ASN1Sequence.fromByteArray(der)) {
            v.add(o instanceof ASN1TaggedObject
                ? new BERTaggedObject(true, ((ASN1TaggedObject) o).getTagNo(), ((ASN1TaggedObject) o).getExplicitBaseObject())
                : (org.bouncycastle.asn1.ASN1Encodable) o);
        }
        byte[] ber = new BERSequence(v).getEncoded();
        // The length octet 0x80 right after the tag marks indefinite length, which shows the input
        // really differs from the DER form.
        assertEquals(0x80, ber[1] & 0xff);

        SignerRules decoded = new SignerRules(DerCoder.decode(ber));
        assertArrayEquals(der, DerCoder.encode(decoded.toASN1Object()));

        // streaming reader over the same BER input
        DerInputStream in = new DerInputStream(new ByteArrayInputStream(ber)).readSequence();
        // nextTag reads the next element's tag number without consuming it: here 1 is BOOLEAN, and
        // the -1 further down means the end-of-contents octets of the outer sequence come next.
        assertEquals(1, in.nextTag());
        assertTrue(((BOOLEAN) DerCoder.decode(in)).getValue().equals(Boolean.TRUE));
        DerCoder.decode(in);
        // Consumes the empty third SEQUENCE, so the next element on in is the [0] tagged one.
        in.readSequence();
        assertTrue(in.nextIsContextSpecific());
        assertEquals(2, ((ENUMERATED) DerCoder.decode(in.readContextSpecific())).getValue());
        assertTrue(in.nextIsContextSpecific());
        // Consumes [1] without inspecting it, which leaves only the end-of-contents marker.
        in.readContextSpecific();
        assertEquals(-1, in.nextTag());
        in.readEOC();
    }

    @Test
    public void implicitTag() throws Exception {
        SEQUENCE attrs = (SEQUENCE) new CMSAttrs(signerRules().getComponentAt(1)).toASN1Object();
        // The true argument makes the tag implicit, so [0] replaces the SEQUENCE tag: the first
        // octet is 0xA0 (context-specific, constructed, number 0) instead of 0x30.
        byte[] der = DerCoder.encode(new CON_SPEC(0, attrs, true));

        ASN1TaggedObject bc = (ASN1TaggedObject) new ASN1InputStream(der).readObject();
        assertEquals(0xA0, der[0] & 0xff);
        assertEquals(0, bc.getTagNo());
        // getInstance with false reads the tagged content as an implicit SEQUENCE, mirroring what
        // forceImplicitlyTagged does below.
        ASN1Sequence inner = ASN1Sequence.getInstance(bc, false);
        assertEquals(new ASN1ObjectIdentifier(SIGNING_TIME), inner.getObjectAt(1));
        assertArrayEquals(new DERSequence(inner.toArray()).getEncoded(), DerCoder.encode(attrs));

        CON_SPEC decoded = (CON_SPEC) DerCoder.decode(der);
        assertTrue(decoded.isA(ASN.CON_SPEC));
        // An implicit tag hides the inner type, so the decoder cannot tell that the content was a
        // SEQUENCE; forceImplicitlyTagged reinterprets it as one before CMSAttrs reads its two
        // OIDs.
        ASN1Object value = decoded.forceImplicitlyTagged(ASN.SEQUENCE);
        assertEquals(2, new CMSAttrs(value).getObjectsIDs().size());
        // Re-encoding the decoded CON_SPEC must give the same bytes, so forcing the implicit type
        // must not change the encoding.
        assertArrayEquals(der, DerCoder.encode(decoded));
    }
}
