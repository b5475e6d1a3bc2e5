/*
 * Provides the shared list handling for extensions whose value is a sequence of AccessDescription
 * entries. init decodes each component into an AccessDescription, toASN1Object encodes the entries
 * back in order, and lookup and printing walk the same list.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Common syntax of the AuthorityInfoAccess and SubjectInfoAccess extensions:
 * {@code SEQUENCE SIZE (1..MAX) OF AccessDescription}.
 *
 * @see AuthorityInfoAccess
 * @see SubjectInfoAccess
 */
public abstract class InfoAccess extends V3Extension {

    private Vector<AccessDescription> accessDescriptions = new Vector<AccessDescription>();

    public InfoAccess() {
    }

    public void addAccessDescription(AccessDescription accessDescription) {
        accessDescriptions.addElement(accessDescription);
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        // The list is cleared first, so init replaces earlier entries; a parse failure leaves the
        // entries decoded before it.
        accessDescriptions.removeAllElements();
        try {
            for (int i = 0; i < obj.countComponents(); i++) {
                accessDescriptions.addElement(new AccessDescription(obj.getComponentAt(i)));
            }
        } catch (Exception e) {
            // getClass().getName() puts the concrete subclass name into the message.
            throw new X509ExtensionException("Invalid " + getClass().getName() + ": " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            SEQUENCE seq = new SEQUENCE();
            for (int i = 0; i < accessDescriptions.size(); i++) {
                seq.addComponent(accessDescriptions.elementAt(i).toASN1Object());
            }
            return seq;
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode " + getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * Returns all access descriptions.
     */
    public Enumeration getAccessDescriptions() {
        // The enumeration runs over the live list, so entries added later can show up while it is
        // in use.
        return accessDescriptions.elements();
    }

    /**
     * Returns the first access description with the given access method, or null if there is
     * none.
     */
    public AccessDescription getAccessDescription(ObjectID accessMethod) {
        // Scans in insertion order and returns the first entry whose access method equals the
        // argument. A null argument throws NullPointerException, because equals is called on it.
        for (int i = 0; i < accessDescriptions.size(); i++) {
            AccessDescription ad = accessDescriptions.elementAt(i);
            if (accessMethod.equals(ad.getAccessMethod())) {
                return ad;
            }
        }
        return null;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < accessDescriptions.size(); i++) {
            if (i > 0) {
                // Prints one entry per line, without a trailing newline; an empty list prints as
                // an empty string.
                buf.append("\n");
            }
            buf.append(accessDescriptions.elementAt(i));
        }
        return buf.toString();
    }
}
