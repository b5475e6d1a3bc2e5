/*
 * Pairs an attribute type OID with a value of any ASN.1 type; the value is kept as a generic
 * ASN1Object and added back unchanged by toASN1Object.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 AttributeTypeAndValue ::= SEQUENCE {
       type AttributeType,
       value AttributeValue }

       AttributeType ::= OBJECT IDENTIFIER

       AttributeValue ::= ANY DEFINED BY AttributeType
*/
public class AttributeTypeAndValue extends ParentStructure {
    private ObjectID type;
    private ASN1Object value;

    public AttributeTypeAndValue(ASN1Object atv) throws CodingException {
        decode(atv);
    }

    /**
     * Component 0 must be an ObjectID or the cast throws ClassCastException. Components after
     * index 1 are ignored.
     */
    public void decode(ASN1Object atv) throws CodingException {
        type = (ObjectID) atv.getComponentAt(0);
        value = atv.getComponentAt(1);
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE atv = new SEQUENCE();
        atv.addComponent(type);
        atv.addComponent(value);
        return atv;
    }

    /**
     * Both fields are set only by decode, which the only constructor calls, so toString works on
     * any constructed object.
     */
    public String toString() {
       StringBuffer buffer = new StringBuffer();

       buffer.append("\ntype: ");
       buffer.append( type.toString() );

       buffer.append("\nany: ");
       buffer.append( value.toString() );

       return buffer.toString();
    }
}
