package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Attribute;

/**
 * Atrybut podpisanego zadania TSA niosacy strukture CLIDEInfo pod identyfikatorem
 * {@link CLIDEInfo#objectID}.
 */
public class CLIDEInfoAttribute extends Attribute {

    public CLIDEInfoAttribute(CLIDEInfo clideInfo) {
        super(CLIDEInfo.objectID, new ASN1Object[] { clideInfo.toASN1Object() });
    }
}
