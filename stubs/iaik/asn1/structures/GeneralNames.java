// Replacement of the absent toolkit class iaik.asn1.structures.GeneralNames, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Vector;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF {@link GeneralName}
 */
public class GeneralNames implements ASN1Type {

    private final Vector names = new Vector();

    public GeneralNames() {
    }

    public GeneralNames(GeneralName name) {
        addName(name);
    }

    public GeneralNames(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void addName(GeneralName name) {
        names.addElement(name);
    }

    /** Returns all names. */
    public Enumeration getNames() {
        return names.elements();
    }

    /** Returns the names of the given type (see the GeneralName constants). */
    public GeneralName[] getNames(int type) {
        Vector found = new Vector();
        for (int i = 0; i < names.size(); i++) {
            GeneralName n = (GeneralName) names.elementAt(i);
            if (n.getType() == type) {
                found.addElement(n);
            }
        }
        GeneralName[] result = new GeneralName[found.size()];
        found.copyInto(result);
        return result;
    }

    public int size() {
        return names.size();
    }

    public void decode(ASN1Object obj) throws CodingException {
        names.removeAllElements();
        for (int i = 0; i < obj.countComponents(); i++) {
            names.addElement(new GeneralName(obj.getComponentAt(i)));
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        for (int i = 0; i < names.size(); i++) {
            seq.addComponent(((GeneralName) names.elementAt(i)).toASN1Object());
        }
        return seq;
    }

    /** Equal if both hold equal names in the same order. */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return (o instanceof GeneralNames) && names.equals(((GeneralNames) o).names);
    }

    public int hashCode() {
        return names.hashCode();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(names.elementAt(i));
        }
        return sb.toString();
    }
}
