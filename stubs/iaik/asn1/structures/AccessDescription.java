// Replacement of the absent toolkit class iaik.asn1.structures.AccessDescription, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * AccessDescription ::= SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }
 */
public class AccessDescription implements ASN1Type {

    private ObjectID accessMethod;

    private GeneralName accessLocation;

    public AccessDescription() {
    }

    public AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
        this.accessMethod = accessMethod;
        this.accessLocation = accessLocation;
    }

    /** Creates an access description with a URI access location. */
    public AccessDescription(ObjectID accessMethod, String uri) {
        this(accessMethod, new GeneralName(GeneralName.uniformResourceIdentifier, uri));
    }

    public AccessDescription(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        if (obj.countComponents() != 2 || !(obj.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("Invalid AccessDescription");
        }
        accessMethod = (ObjectID) obj.getComponentAt(0);
        accessLocation = new GeneralName(obj.getComponentAt(1));
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(accessMethod);
        seq.addComponent(accessLocation.toASN1Object());
        return seq;
    }

    public ObjectID getAccessMethod() {
        return accessMethod;
    }

    public GeneralName getAccessLocation() {
        return accessLocation;
    }

    /** Returns the access location if it is a URI, else null. */
    public String getUriAccessLocation() {
        if (accessLocation != null && accessLocation.getType() == GeneralName.uniformResourceIdentifier) {
            return (String) accessLocation.getName();
        }
        return null;
    }

    public String toString() {
        return "accessMethod: " + (accessMethod == null ? null : accessMethod.getName())
            + ", accessLocation: " + accessLocation;
    }
}
