// Replacement of the absent toolkit class iaik.asn1.structures.Name, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An X.500 distinguished name: a SEQUENCE OF {@link RDN}, kept in encoding order (the most
 * significant RDN, e.g. the country, first). The string forms follow RFC 2253 (last RDN first).
 */
public class Name implements ASN1Type, Principal, Cloneable {

    private Vector rdns = new Vector();

    /** Creates an empty name. */
    public Name() {
    }

    /** Decodes a name from its DER encoding. */
    public Name(byte[] encoded) throws CodingException {
        decode(DerCoder.decode(encoded));
    }

    /** Decodes a name from a DER encoded stream. */
    public Name(InputStream is) throws CodingException, IOException {
        decode(DerCoder.decode(is));
    }

    public Name(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * Parses a name from its RFC 2253 string form.
     *
     * @throws RFC2253NameParserException if the string is no valid name
     */
    public static Name parse(String rfc2253Name) throws RFC2253NameParserException {
        return new RFC2253NameParser(rfc2253Name).parse();
    }

    /** Appends an RDN (as the new least significant one). */
    public void addRDN(RDN rdn) {
        rdns.addElement(rdn);
    }

    /** Appends a single-valued RDN with a string value. */
    public void addRDN(ObjectID type, String value) {
        addRDN(new RDN(type, value));
    }

    /** Returns the RDNs in encoding order. */
    public Enumeration elements() {
        return rdns.elements();
    }

    public int countRDNs() {
        return rdns.size();
    }

    /** Returns the value of the first AVA of the given type (in RFC 2253 order), or null. */
    public String getRDN(ObjectID type) {
        String[] values = getRDNs(type);
        return (values == null) ? null : values[0];
    }

    /**
     * Returns the string values of all AVAs of the given type in RFC 2253 order (least
     * significant RDN first), or null if there is none.
     */
    public String[] getRDNs(ObjectID type) {
        Vector values = new Vector();
        for (int i = rdns.size() - 1; i >= 0; i--) {
            Enumeration e = ((RDN) rdns.elementAt(i)).elements();
            while (e.hasMoreElements()) {
                AVA ava = (AVA) e.nextElement();
                if (ava.getType().equals(type)) {
                    Object v = ava.getValue();
                    values.addElement((v instanceof String) ? (String) v : ava.getRFC2253Value());
                }
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }

    public void decode(ASN1Object obj) throws CodingException {
        Vector parsed = new Vector();
        try {
            int n = obj.countComponents();
            for (int i = 0; i < n; i++) {
                parsed.addElement(new RDN(obj.getComponentAt(i)));
            }
        } catch (UnsupportedOperationException ex) {
            throw new CodingException("Name is no SEQUENCE: " + ex.getMessage());
        }
        rdns = parsed;
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (int i = 0; i < rdns.size(); i++) {
            seq.addComponent(((RDN) rdns.elementAt(i)).toASN1Object());
        }
        return seq;
    }

    /** Returns the DER encoding. */
    public byte[] getEncoded() {
        return DerCoder.encode(toASN1Object());
    }

    /** Returns the RFC 2253 string form, e.g. "CN=Jan Kowalski,O=Firma,C=PL". */
    public String getRFC2253String() throws RFC2253NameParserException {
        return rfc2253();
    }

    private String rfc2253() {
        StringBuilder sb = new StringBuilder();
        for (int i = rdns.size() - 1; i >= 0; i--) {
            sb.append(rdns.elementAt(i));
            if (i > 0) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /** Returns the RFC 2253 string form. */
    public String getName() {
        return rfc2253();
    }

    public Object clone() {
        Name copy;
        try {
            copy = (Name) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
        copy.rdns = (Vector) rdns.clone();
        return copy;
    }

    /** Names are equal if their RDNs are equal in order (string values compared case-insensitively). */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Name)) {
            return false;
        }
        return rdns.equals(((Name) o).rdns);
    }

    public int hashCode() {
        return rdns.hashCode();
    }

    public String toString() {
        return rfc2253();
    }
}
