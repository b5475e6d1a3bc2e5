/*
 * Decodes and re-encodes a two-part ASN.1 SEQUENCE of revocation requirements: an untagged RevReq
 * for end certificates, then a RevReq for CA certificates wrapped in context tag [0]. The
 * constructor runs decode, so a built object already holds both parts. toASN1Object writes them
 * back in the same order and wrapping, and toString prints both.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertRevReq extends ParentStructure {
    private pl.pelritec.pki.electronicsignaturepolicies.revocation.RevReq endCertRevReq;
    private pl.pelritec.pki.electronicsignaturepolicies.revocation.RevReq caCerts;

    public CertRevReq(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public pl.pelritec.pki.electronicsignaturepolicies.revocation.RevReq getEndCertRevReq() {
        return endCertRevReq;
    }

    public pl.pelritec.pki.electronicsignaturepolicies.revocation.RevReq getCACerts() {
        return caCerts;
    }

    /**
     * Component 0 is read as a bare RevReq. Component 1 must be a CON_SPEC or the cast throws
     * ClassCastException. When its tag is anything other than 0, caCerts keeps its previous value,
     * which is null for a freshly constructed object.
     */
    public void decode(ASN1Object aSN1Object) throws CodingException {
        this.endCertRevReq = new pl.pelritec.pki.electronicsignaturepolicies.revocation.RevReq(aSN1Object.getComponentAt(0));

        CON_SPEC con_spec = (CON_SPEC)aSN1Object.getComponentAt(1);
        if(con_spec.getAsnType().getTag()==0)
            this.caCerts = new pl.pelritec.pki.electronicsignaturepolicies.revocation.RevReq((ASN1Object)con_spec.getValue());
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(endCertRevReq.toASN1Object());
        // Passing false keeps the tag explicit, so the inner SEQUENCE stays whole inside [0];
        // decode matches this by reading con_spec.getValue() as a complete RevReq.
        sequence.addComponent(new CON_SPEC(0, caCerts.toASN1Object(),false));
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nendCertRevReq: ");
        stringBuffer.append(endCertRevReq.toString());
        stringBuffer.append("\ncaCerts: ");
        stringBuffer.append(caCerts.toString());

        return stringBuffer.toString();
    }
}
