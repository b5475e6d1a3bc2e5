/*
 * Wraps one ENUMERATED value as an int. SignerRules either decodes it from a [1]-tagged component
 * or, when that component is absent, builds it through the int constructor with 0.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertInfoReq extends ParentStructure {
    private int certInfoReq;

    public CertInfoReq(int certInfoReq) {
        this.certInfoReq = certInfoReq;
    }

    public CertInfoReq(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public int getCertInfoReq() {
        return certInfoReq;
    }

    public void decode(ASN1Object aSN1Object) throws CodingException {
        // A non-ENUMERATED argument fails with ClassCastException, and the number is stored with
        // no range check.
        this.certInfoReq = (Integer)((ENUMERATED)aSN1Object).getValue();
    }

    public ASN1Object toASN1Object() {
        return new ENUMERATED(certInfoReq);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\ncertInfoReq: ");
        stringBuffer.append(certInfoReq);

        return stringBuffer.toString();
    }
}
