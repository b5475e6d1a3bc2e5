// Replacement of the absent toolkit class iaik.asn1.structures.UnknownAttributeValue, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.util.Arrays;

/**
 * A value of an attribute type for which no implementation is registered; it keeps the
 * ASN.1 value as it is.
 */
public class UnknownAttributeValue extends AttributeValue {

    private final ObjectID attributeType;

    private ASN1Object value;

    public UnknownAttributeValue(ObjectID attributeType) {
        this.attributeType = attributeType;
    }

    public UnknownAttributeValue(ObjectID attributeType, ASN1Object value) {
        this.attributeType = attributeType;
        this.value = value;
    }

    public ObjectID getAttributeType() {
        return attributeType;
    }

    public void decode(ASN1Object obj) {
        this.value = obj;
    }

    /** Returns the value as it was decoded. */
    public ASN1Object toASN1Object() {
        return value;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnknownAttributeValue)) {
            return false;
        }
        UnknownAttributeValue other = (UnknownAttributeValue) o;
        if (!attributeType.equals(other.attributeType)) {
            return false;
        }
        if (value == null || other.value == null) {
            return value == other.value;
        }
        return Arrays.equals(DerCoder.encode(value), DerCoder.encode(other.value));
    }

    public int hashCode() {
        return attributeType.hashCode();
    }

    public String toString() {
        return attributeType.getName() + ": " + value;
    }
}
