// Replacement of the absent toolkit class iaik.asn1.structures.AttributeValue, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Base class of the values of an {@link Attribute}. Implementations for an attribute type are
 * registered with {@link Attribute#register(ObjectID, Class)} and need a public no-argument
 * constructor.
 */
public abstract class AttributeValue implements ASN1Type {

    protected AttributeValue() {
    }

    /** Returns the attribute type (OID) this value belongs to. */
    public abstract ObjectID getAttributeType();

    public abstract void decode(ASN1Object obj) throws CodingException;

    public abstract ASN1Object toASN1Object() throws CodingException;

    /** Returns the name of the attribute type. */
    public String getName() {
        ObjectID type = getAttributeType();
        return (type == null) ? "unknown" : type.getName();
    }

    /** Whether an attribute may hold more than one value of this type. */
    public boolean multipleAllowed() {
        return true;
    }
}
