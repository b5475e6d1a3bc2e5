/*
 * Keeps a list of certificate policy OIDs, decoded from a SEQUENCE OF OBJECT IDENTIFIER in order
 * and re-encoded in that same order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 AttributeTypeConstraints ::= SEQUENCE OF CertPolicyId
*/
public class AttributeTypeConstraints extends ParentStructure {
    /**
     * Holds only ObjectID entries; the cast in decode ensures that, and the iterators depend on
     * it.
     */
    private Vector certPolicyIds = new Vector();


    public AttributeTypeConstraints() {
    }

    public AttributeTypeConstraints(ASN1Object atc) throws CodingException {
        decode(atc);
    }

    /**
     * Entries are appended, so repeated decode calls accumulate and duplicates are kept as
     * separate entries. A component that is not an OID throws ClassCastException.
     */
    public void decode(ASN1Object atc) throws CodingException {
        int numberOfComponents = atc.countComponents();

        for (int i = 0; i < numberOfComponents; i++) {
            certPolicyIds.add((ObjectID)atc.getComponentAt(i));
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE atc = new SEQUENCE();

        Iterator it = certPolicyIds.iterator();
        while (it.hasNext()) {
            atc.addComponent( (ObjectID)it.next() );
        }

        return atc;
    }

    /**
     * Each policy id follows a tab and a label; an empty list prints only the heading.
     */
    public String toString() {
       StringBuffer buffer = new StringBuffer();

       buffer.append("\nAttributeTypeConstraints: ");

       Iterator it = certPolicyIds.iterator();
       while (it.hasNext()) {
           buffer.append("\tcertPolicyId: ");
           buffer.append( (ObjectID)it.next() ).toString();
       }

       return buffer.toString();
    }
}
