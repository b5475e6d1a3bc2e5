/*
 * Holds a list of AttributeTypeAndValue pairs: decode builds one per component in order, and
 * toASN1Object asks each pair to encode itself and collects the results into one SEQUENCE in the
 * same order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 AttributeValueConstraints ::= SEQUENCE OF AttributeTypeAndValue
*/
public class AttributeValueConstraints extends ParentStructure {
    private Vector attributeTypeAndValues = new Vector();


    public AttributeValueConstraints() {
    }

    public AttributeValueConstraints(ASN1Object avc) throws CodingException {
        decode(avc);
    }

    /**
     * New pairs are appended to any already held, so a second decode adds to the list. A malformed
     * pair fails inside AttributeTypeAndValue and stops decoding, leaving the pairs decoded before
     * it in the list.
     */
    public void decode(ASN1Object avc) throws CodingException {
        int numberOfComponents = avc.countComponents();

        for (int i = 0; i < numberOfComponents; i++) {
            AttributeTypeAndValue atv =
                new AttributeTypeAndValue(avc.getComponentAt(i));
            attributeTypeAndValues.add( atv );
        }
    }

    public ASN1Object toASN1Object() throws CodingException{
        SEQUENCE avc = new SEQUENCE();

        Iterator it = attributeTypeAndValues.iterator();
        while (it.hasNext()) {
            AttributeTypeAndValue atv =
                (AttributeTypeAndValue)it.next();
            avc.addComponent( atv.toASN1Object() );
        }

        return avc;
    }

    /**
     * Pairs print back to back, separated only by the leading newline each pair writes itself.
     */
    public String toString() {
       StringBuffer buffer = new StringBuffer();

       buffer.append("\nAttributeValueConstraints: ");

       Iterator it = attributeTypeAndValues.iterator();
       while (it.hasNext()) {
           AttributeTypeAndValue atv =
                (AttributeTypeAndValue)it.next();
           buffer.append( atv.toString() );
       }

       return buffer.toString();
    }
}
