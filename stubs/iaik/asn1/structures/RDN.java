// Replacement of the absent toolkit class iaik.asn1.structures.RDN, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A RelativeDistinguishedName: a SET OF AttributeTypeAndValue ({@link AVA}).
 */
public class RDN implements ASN1Type {

    private final Vector avas = new Vector();

    public RDN() {
    }

    public RDN(ObjectID type, String value) {
        addAVA(new AVA(type, value));
    }

    public RDN(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void addAVA(AVA ava) {
        avas.addElement(ava);
    }

    /** Returns the AVAs of this RDN. */
    public Enumeration elements() {
        return avas.elements();
    }

    public int countAVAs() {
        return avas.size();
    }

    /** Returns the first AVA of the given type, or null. */
    public AVA getAVA(ObjectID type) {
        for (int i = 0; i < avas.size(); i++) {
            AVA ava = (AVA) avas.elementAt(i);
            if (ava.getType().equals(type)) {
                return ava;
            }
        }
        return null;
    }

    public void decode(ASN1Object obj) throws CodingException {
        avas.removeAllElements();
        int n = obj.countComponents();
        if (n == 0) {
            throw new CodingException("Empty RelativeDistinguishedName");
        }
        for (int i = 0; i < n; i++) {
            avas.addElement(new AVA(obj.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object() {
        SET set = new SET(true);
        for (int i = 0; i < avas.size(); i++) {
            set.addComponent(((AVA) avas.elementAt(i)).toASN1Object());
        }
        return set;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RDN)) {
            return false;
        }
        RDN other = (RDN) o;
        if (other.avas.size() != avas.size()) {
            return false;
        }
        for (int i = 0; i < avas.size(); i++) {
            if (!other.avas.contains(avas.elementAt(i))) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = 0;
        for (int i = 0; i < avas.size(); i++) {
            h += avas.elementAt(i).hashCode();
        }
        return h;
    }

    /** Returns the RFC 2253 form: the AVAs joined by "+". */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < avas.size(); i++) {
            if (i > 0) {
                sb.append('+');
            }
            sb.append(avas.elementAt(i));
        }
        return sb.toString();
    }
}
