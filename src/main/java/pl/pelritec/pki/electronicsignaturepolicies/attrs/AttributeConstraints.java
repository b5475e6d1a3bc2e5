/*
 * Represents two optional parts, type constraints under tag 0 and value constraints under tag 1,
 * read from and written to a SEQUENCE of explicitly tagged components. toASN1Object writes
 * whichever parts are non-null, type constraints first, and nested classes handle the content of
 * each part.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 AttributeConstraints ::= SEQUENCE {
         attributeTypeConstraints [0] AttributeTypeConstraints OPTIONAL,
         attributeValueConstraints [1] AttributeValueConstraints OPTIONAL }
*/
public class AttributeConstraints extends ParentStructure {

    private AttributeTypeConstraints attributeTypeConstraints = null;
    private AttributeValueConstraints attributeValueConstraints = null;


    /**
     * Both parts stay null, so the object encodes as an empty SEQUENCE.
     */
    public AttributeConstraints() {
    }

    public AttributeConstraints(ASN1Object ac) throws CodingException {
        decode(ac);
    }

    /**
     * Each component read must be a CON_SPEC or the cast throws ClassCastException. The first
     * component is placed by its tag, so a lone [1] component fills only the value constraints and
     * leaves the type constraints null. An empty SEQUENCE leaves both parts null.
     */
    public void decode(ASN1Object ac) throws CodingException {
        int numberOfComponents = ac.countComponents();
        if( numberOfComponents > 0 ) {
            CON_SPEC componentAt = (CON_SPEC)ac.getComponentAt(0 );
            if(componentAt.getAsnType().getTag() == 0)
                attributeTypeConstraints = new AttributeTypeConstraints((ASN1Object)componentAt.getValue());
            else if(componentAt.getAsnType().getTag() == 1)
                attributeValueConstraints = new AttributeValueConstraints((ASN1Object)componentAt.getValue());

            if( numberOfComponents == 2 ) {
                componentAt = (CON_SPEC)ac.getComponentAt(1 );
                attributeValueConstraints = new AttributeValueConstraints((ASN1Object)componentAt.getValue());
            }
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE attributeConstraints = new SEQUENCE();

        if( attributeTypeConstraints != null )
            attributeConstraints.addComponent(new CON_SPEC(0, attributeTypeConstraints.toASN1Object(), false));
        if( attributeValueConstraints != null )
            attributeConstraints.addComponent(new CON_SPEC(1, attributeValueConstraints.toASN1Object(), false));

        return attributeConstraints;
    }

    /**
     * String.valueOf prints null for an absent part instead of throwing NullPointerException.
     */
    public String toString() {
       StringBuffer buffer = new StringBuffer();

       buffer.append("\nAttributeTypeConstraints: ");
       buffer.append( String.valueOf(attributeTypeConstraints) );
       buffer.append("\tattributeValueConstraints: ");
       buffer.append( String.valueOf(attributeValueConstraints) );

       return buffer.toString();
    }
}
