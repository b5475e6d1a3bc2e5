/*
 * Models one extension entry: an object identifier at component 0 and the contents of an OCTET
 * STRING at component 1. decode keeps the identifier object and pulls out the raw octets.
 * toASN1Object wraps those octets in a fresh OCTET_STRING, and toString reports only the
 * identifier and the byte length of the value.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignPolExtn extends ParentStructure {
    private ObjectID extnId;
    private byte[] extnValue;

    public SignPolExtn(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public void decode(ASN1Object aSN1Object) throws CodingException {
        this.extnId = (ObjectID)aSN1Object.getComponentAt(0);

        // getWholeValue declares IOException, so the exception is printed and rethrown as
        // CodingException, the only checked exception decode and the constructor declare.
        try {
            extnValue = ((OCTET_STRING)aSN1Object.getComponentAt(1)).getWholeValue();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw new CodingException(ioe.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(extnId);
        sequence.addComponent(new OCTET_STRING(extnValue));
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nextnID: ");
        stringBuffer.append(extnId.toString());
        stringBuffer.append("\textnValue length: ");
        stringBuffer.append(extnValue.length);

        return stringBuffer.toString();
    }
}
