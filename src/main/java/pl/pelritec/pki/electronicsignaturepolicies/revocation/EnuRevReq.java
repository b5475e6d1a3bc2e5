/*
 * Holds one ASN.1 ENUMERATED value as a plain int: decode reads it in and toASN1Object writes it
 * back as a new ENUMERATED.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class EnuRevReq extends ParentStructure {
    private int enuRevReq;

    public EnuRevReq(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public int getEnuRevReq() {
        return enuRevReq;
    }

    /**
     * The argument must be an ENUMERATED whose value is an Integer, otherwise a ClassCastException
     * is thrown. The unboxed number is stored with no range check, so any integer is accepted.
     */
    public void decode(ASN1Object aSN1Object) throws CodingException {
        this.enuRevReq = (Integer)((ENUMERATED)aSN1Object).getValue();
    }

    public ASN1Object toASN1Object() {
        return new ENUMERATED(enuRevReq);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nenuRevReq: ");
        stringBuffer.append(enuRevReq);

        return stringBuffer.toString();
    }
}
