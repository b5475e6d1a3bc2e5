/*
 * Decodes a SEQUENCE whose component 0 is a CMSAttrs list of mandated unsigned attributes and
 * whose optional component 1 is a SignPolExtensions list. Unlike in SignerRules, that list is read
 * and written without a context tag. toASN1Object writes the extensions back only when decode
 * found them.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class VerifierRules extends ParentStructure {
    private CMSAttrs mandatedUnsignedAttr;
    /**
     * Null unless the input had exactly two components. Any other count, including three or more,
     * leaves it null and ignores everything after component 0.
     */
    private SignPolExtensions signPolExtensions = null;

    public VerifierRules(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public CMSAttrs getMandatedUnsignedAttr() {
        return mandatedUnsignedAttr;
    }

    public void decode(ASN1Object aSN1Object) throws CodingException {
        mandatedUnsignedAttr = new CMSAttrs(aSN1Object.getComponentAt(0));
        if(aSN1Object.countComponents() == 2)
            signPolExtensions = new SignPolExtensions(aSN1Object.getComponentAt(1));
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(mandatedUnsignedAttr.toASN1Object());
        if(signPolExtensions != null)
            sequence.addComponent(signPolExtensions.toASN1Object());
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nmandatedUnsignedAttr: ");
        stringBuffer.append(mandatedUnsignedAttr.toString());
        stringBuffer.append("\nsignPolExtensions: ");
        if(signPolExtensions != null)
            stringBuffer.append(signPolExtensions.toString());
        else
            stringBuffer.append("null");

        return stringBuffer.toString();
    }
}
