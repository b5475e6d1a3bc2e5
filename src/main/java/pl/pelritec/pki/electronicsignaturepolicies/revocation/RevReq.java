/*
 * Decodes a SEQUENCE whose first component is an EnuRevReq and whose optional second component is
 * a SignPolExtensions list; CertRevReq builds one of these for each of its two parts. toASN1Object
 * writes the extensions only when decode found them, so a one-element input encodes back to one
 * element.
 */
package pl.pelritec.pki.electronicsignaturepolicies.revocation;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class RevReq extends ParentStructure {
    private pl.pelritec.pki.electronicsignaturepolicies.revocation.EnuRevReq enuRevReq;
    /**
     * Stays null unless decode found exactly two components; toASN1Object and toString both check
     * for null before using it.
     */
    private SignPolExtensions extensions = null;

    public RevReq(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public pl.pelritec.pki.electronicsignaturepolicies.revocation.EnuRevReq getEnuRevReq() {
        return enuRevReq;
    }

    public void decode(ASN1Object aSN1Object) throws CodingException {
        int size = aSN1Object.countComponents();
        this.enuRevReq = new pl.pelritec.pki.electronicsignaturepolicies.revocation.EnuRevReq(aSN1Object.getComponentAt(0));

        // Only a count of exactly 2 reads the extensions. Any other count, including three or
        // more, leaves extensions null and ignores every component after the first.
        if(size==2)
            this.extensions = new SignPolExtensions(aSN1Object.getComponentAt(1));
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(enuRevReq.toASN1Object());
        if(extensions!=null)
            sequence.addComponent(extensions.toASN1Object());
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nenuRevReq: ");
        stringBuffer.append(enuRevReq.toString());
        stringBuffer.append("\nexRevReq: ");
        if(extensions != null)
            stringBuffer.append(extensions.toString());
        else
            stringBuffer.append("null");

        return stringBuffer.toString();
    }
}
