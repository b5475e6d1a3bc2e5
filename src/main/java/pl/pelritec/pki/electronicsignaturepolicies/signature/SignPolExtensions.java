/*
 * Keeps an ordered list of SignPolExtn entries decoded from the components of a SEQUENCE and
 * re-encodes them as a SEQUENCE in the same order. RevReq, SignerRules and VerifierRules use it
 * for their optional extension fields. An empty input SEQUENCE gives an empty list, which encodes
 * back to an empty SEQUENCE.
 */
package pl.pelritec.pki.electronicsignaturepolicies.signature;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignPolExtensions extends ParentStructure {
    private Vector extns = new Vector();


    public SignPolExtensions() {
    }

    public SignPolExtensions(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    /**
     * Appends to the existing list without clearing it, so calling decode again on the same
     * instance adds the new entries after the old ones.
     */
    public void decode(ASN1Object aSN1Object) throws CodingException {
        int size = aSN1Object.countComponents();

        for(int i=0; i<size; i++)
            extns.add(new SignPolExtn(aSN1Object.getComponentAt(i)));
    }

    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        Iterator iterator = extns.iterator();
        while(iterator.hasNext())
            sequence.addComponent(((SignPolExtn)iterator.next()).toASN1Object());
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nSignPolExtensions: ");

        Iterator iterator = extns.iterator();
        while(iterator.hasNext()) {
            stringBuffer.append("\tSignPolExtn: ");
            stringBuffer.append(((SignPolExtn)iterator.next()).toString());
        }

        return stringBuffer.toString();
    }
}
