/*
 * Keeps the attributes of the extension as an Attribute array. init builds one Attribute per
 * component of the given SEQUENCE, and toASN1Object writes them back as a new SEQUENCE in the same
 * order. toString joins them with newlines.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The SubjectDirectoryAttributes extension: {@code SEQUENCE SIZE (1..MAX) OF Attribute}.
 */
public class SubjectDirectoryAttributes extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.9", "SubjectDirectoryAttributes");

    /**
     * Starts as an empty array so toASN1Object and toString work before init; an empty array
     * encodes as an empty SEQUENCE and prints as an empty string.
     */
    private Attribute[] attributes = new Attribute[0];

    public SubjectDirectoryAttributes() {
    }

    public SubjectDirectoryAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            // Filled in a local array first, so a component that fails to parse leaves the
            // previously held attributes in place.
            Attribute[] attrs = new Attribute[obj.countComponents()];
            for (int i = 0; i < attrs.length; i++) {
                attrs[i] = new Attribute(obj.getComponentAt(i));
            }
            attributes = attrs;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid SubjectDirectoryAttributes: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            SEQUENCE seq = new SEQUENCE();
            for (int i = 0; i < attributes.length; i++) {
                // A null array or element raises an exception here, which the catch turns into
                // X509ExtensionException.
                seq.addComponent(attributes[i].toASN1Object());
            }
            return seq;
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode SubjectDirectoryAttributes: " + e.getMessage());
        }
    }

    /**
     * Returns the attributes in encoding order.
     */
    public Attribute[] getAttributes() {
        // Returns the held array itself, so changing its elements changes what toASN1Object
        // encodes.
        return attributes;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < attributes.length; i++) {
            if (i > 0) {
                buf.append("\n");
            }
            buf.append(attributes[i]);
        }
        return buf.toString();
    }
}
