/*
 * Decodes a SEQUENCE of two required parts, a CertificateTrustTrees at component 0 and a
 * CertRevReq at component 1, and keeps them for the getters. Encoding and printing visit the same
 * two parts in the same order, each handing off to the part's own toASN1Object or toString. A
 * CodingException from CertRevReq's encoding passes straight through toASN1Object.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signing;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SigningCertTrustCondition extends ParentStructure {
    private CertificateTrustTrees signerTrustTrees;
    private CertRevReq signerRevReq;

    public SigningCertTrustCondition(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public CertificateTrustTrees getSignerTrustTrees() {
        return signerTrustTrees;
    }

    public CertRevReq getSignerRevReq() {
        return signerRevReq;
    }

    /**
     * Both parts are read by position with no presence or type check, so the input must put the
     * trust trees before the revocation requirements.
     */
    public void decode(ASN1Object aSN1Object) throws CodingException {
        this.signerTrustTrees = new CertificateTrustTrees(aSN1Object.getComponentAt(0));
        this.signerRevReq = new CertRevReq(aSN1Object.getComponentAt(1));
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(signerTrustTrees.toASN1Object());
        sequence.addComponent(signerRevReq.toASN1Object());
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nsignerTrustTrees: ");
        stringBuffer.append(signerTrustTrees.toString());
        stringBuffer.append("\nsignerRevReq: ");
        stringBuffer.append(signerRevReq.toString());

        return stringBuffer.toString();
    }
}
