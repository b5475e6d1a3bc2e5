/*
 * Wraps one ENUMERATED value as an int. SignerRules either decodes it from a [0]-tagged component
 * or, when that component is absent, builds it through the int constructor with 1.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertRefReq extends ParentStructure {
    private int certRefReq;

    public CertRefReq(int certRefReq) {
        this.certRefReq = certRefReq;
    }

    public CertRefReq(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public int getCertRefReq() {
        return certRefReq;
    }

    public void decode(ASN1Object aSN1Object) throws CodingException {
        // A non-ENUMERATED argument fails with ClassCastException, and the number is stored with
        // no range check.
        this.certRefReq = (Integer)((ENUMERATED)aSN1Object).getValue();
    }

    public ASN1Object toASN1Object() {
        return new ENUMERATED(certRefReq);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\ncertRefReq: ");
        stringBuffer.append(certRefReq);

        return stringBuffer.toString();
    }
}
