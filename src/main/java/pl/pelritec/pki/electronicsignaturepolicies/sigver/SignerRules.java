/*
 * Decodes a signer-rules SEQUENCE with a moving index. The order is an optional leading BOOLEAN,
 * two required CMSAttrs lists, then optional context-tagged parts: [0] CertRefReq, [1] CertInfoReq
 * and [2] SignPolExtensions. Absent [0] and [1] parts get defaults of 1 and 0, so after a
 * successful decode only externalSignedData and signPolExtensions can be null. toASN1Object writes
 * the parts back in the same order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignerRules extends ParentStructure {
    /**
     * Null means the input had no leading BOOLEAN. A Boolean object keeps that case apart from
     * false, and the encoder omits the component when it is null.
     */
    private Boolean externalSignedData = null;
    private CMSAttrs mandatedSignedAttr;
    private CMSAttrs mandatedUnsignedAttr;
    private CertRefReq mandatedCertificateRef;
    private CertInfoReq mandatedCertificateInfo;
    private SignPolExtensions signPolExtensions = null;


    public SignerRules(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public Boolean getExternalSignedData() {
        return externalSignedData;
    }

    public CMSAttrs getMandatedSignedAttr() {
        return mandatedSignedAttr;
    }

    public CMSAttrs getMandatedUnsignedAttr() {
        return mandatedUnsignedAttr;
    }

    public CertRefReq getMandatedCertificateRef() {
        return mandatedCertificateRef;
    }

    public CertInfoReq getMandatedCertificateInfo() {
        return mandatedCertificateInfo;
    }

    /**
     * i is the index of the next unread component, and an optional branch advances it only when it
     * uses that component. Example, size 4 with {attrs, attrs, [1] ENUM, [2] SEQ}: the lists take
     * indexes 0 and 1 and i becomes 2. The [0] check reads index 2, finds tag 1, sets the default
     * and steps back to 2. The [1] check rereads index 2 and decodes it, so i becomes 3. Since 3
     * equals size-1, index 3 becomes the extensions.
     */
    public void decode(ASN1Object aSN1Object) throws CodingException {
        int i = 0;
        int size = aSN1Object.countComponents();

        if(aSN1Object.getComponentAt(i) instanceof BOOLEAN)
            externalSignedData = (Boolean)((BOOLEAN)aSN1Object.getComponentAt(i++)).getValue();
        mandatedSignedAttr = new CMSAttrs(aSN1Object.getComponentAt(i++));
        mandatedUnsignedAttr = new CMSAttrs(aSN1Object.getComponentAt(i++));

        // Any component after the two lists must be a CON_SPEC, because it is cast before its tag
        // is checked.
        if(size>i) {
            CON_SPEC con_spec = (CON_SPEC)aSN1Object.getComponentAt(i++);
            if(con_spec.getAsnType().getTag() == 0)
                mandatedCertificateRef = new CertRefReq((ASN1Object)con_spec.getValue());
            else {
                mandatedCertificateRef = new CertRefReq(1);
                // Undoes the increment so the same component is offered to the [1] and [2] checks.
                i--;
            }
        }
        else {
            mandatedCertificateRef = new CertRefReq(1);
        }

        if(size>i) {
            CON_SPEC con_spec = (CON_SPEC)aSN1Object.getComponentAt(i++);
            if(con_spec.getAsnType().getTag() == 1)
                mandatedCertificateInfo = new CertInfoReq((ASN1Object)con_spec.getValue());
            else {
                mandatedCertificateInfo = new CertInfoReq(0);
                i--;
            }
        }
        else {
            mandatedCertificateInfo = new CertInfoReq(0);
        }

        // Extensions are read only when exactly one component remains and its tag is 2. Otherwise
        // signPolExtensions stays null and any leftover components are ignored.
        if(size-1==i) {
            CON_SPEC con_spec = (CON_SPEC)aSN1Object.getComponentAt(i);
            if(con_spec.getAsnType().getTag() == 2)
                signPolExtensions = new SignPolExtensions((ASN1Object)con_spec.getValue());
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();

        if(externalSignedData != null)
            sequence.addComponent(new BOOLEAN(externalSignedData.booleanValue()));
        sequence.addComponent(mandatedSignedAttr.toASN1Object());
        sequence.addComponent(mandatedUnsignedAttr.toASN1Object());
        // [0] and [1] are always written, so an input that left them out re-encodes with its
        // defaults present.
        sequence.addComponent(new CON_SPEC(0, mandatedCertificateRef.toASN1Object(), false));
        sequence.addComponent(new CON_SPEC(1, mandatedCertificateInfo.toASN1Object(), false));
        if(signPolExtensions != null)
            sequence.addComponent(new CON_SPEC(2, signPolExtensions.toASN1Object(), false));

        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nexternalSignedData: ");
        if(externalSignedData != null)
            stringBuffer.append(externalSignedData.toString());
        else
            stringBuffer.append("null");
        stringBuffer.append("\nmandatedSignedAttr: ");
        stringBuffer.append(mandatedSignedAttr.toString());
        stringBuffer.append("\nmandatedUnsignedAttr: ");
        stringBuffer.append(mandatedUnsignedAttr.toString());
        stringBuffer.append("\nmandatedCertificateRef: ");
        stringBuffer.append(mandatedCertificateRef.toString());
        stringBuffer.append("\nmandatedCertificateInfo: ");
        stringBuffer.append(mandatedCertificateInfo.toString());
        stringBuffer.append("\nsignPolExtensions: ");
        if(signPolExtensions != null)
            stringBuffer.append(signPolExtensions.toString());
        else
            stringBuffer.append("null");

        return stringBuffer.toString();
    }
}
