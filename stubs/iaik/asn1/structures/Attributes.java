// Replacement of the absent toolkit class iaik.asn1.structures.Attributes, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.Vector;

/**
 * A collection of attributes, encoded as SET OF Attribute.
 */
public class Attributes implements ASN1Type {

    private final Vector attributes = new Vector();

    public Attributes() {
    }

    public Attributes(Attribute[] attributes) {
        for (int i = 0; i < attributes.length; i++) {
            addAttribute(attributes[i]);
        }
    }

    public Attributes(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void addAttribute(Attribute attribute) {
        attributes.addElement(attribute);
    }

    /** Returns the first attribute of the given type, or null. */
    public Attribute getAttribute(ObjectID type) {
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.elementAt(i);
            if (type.equals(a.getType())) {
                return a;
            }
        }
        return null;
    }

    public int countAttributes() {
        return attributes.size();
    }

    public Attribute[] toArray() {
        Attribute[] result = new Attribute[attributes.size()];
        attributes.copyInto(result);
        return result;
    }

    public void decode(ASN1Object obj) throws CodingException {
        attributes.removeAllElements();
        for (int i = 0; i < obj.countComponents(); i++) {
            attributes.addElement(new Attribute(obj.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SET set = new SET(true);
        for (int i = 0; i < attributes.size(); i++) {
            set.addComponent(((Attribute) attributes.elementAt(i)).toASN1Object());
        }
        return set;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < attributes.size(); i++) {
            sb.append(attributes.elementAt(i)).append('\n');
        }
        return sb.toString();
    }
}
