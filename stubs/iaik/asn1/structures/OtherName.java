// Replacement of the absent toolkit class iaik.asn1.structures.OtherName, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Base class of the implementations of an otherName GeneralName:
 * <pre>
 * OtherName ::= SEQUENCE { type-id OBJECT IDENTIFIER, value [0] EXPLICIT ANY DEFINED BY type-id }
 * </pre>
 */
public abstract class OtherName implements ASN1Type {

    protected OtherName() {
    }

    /** Returns the type-id of this kind of other name. */
    public abstract ObjectID getTypeId();

    public abstract void decode(ASN1Object obj) throws CodingException;

    public abstract ASN1Object toASN1Object() throws CodingException;

    /** Returns the name of the type-id. */
    public String getName() {
        ObjectID typeId = getTypeId();
        return (typeId == null) ? "unknown" : typeId.getName();
    }
}
