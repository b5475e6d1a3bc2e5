/*
 * Keeps the ExtendedKeyUsage extension as an ordered list of key purpose OIDs. init fills the list
 * from the components of an ASN.1 sequence, and toASN1Object writes the same OIDs back into a new
 * SEQUENCE. The public constants name common purposes for use with the constructor and
 * addKeyPurposeID.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.util.Vector;

/**
 * The ExtendedKeyUsage extension: {@code SEQUENCE SIZE (1..MAX) OF KeyPurposeId}.
 */
public class ExtendedKeyUsage extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

    public static final ObjectID anyExtendedKeyUsage = new ObjectID("2.5.29.37.0", "anyExtendedKeyUsage");

    public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1", "serverAuth");

    public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2", "clientAuth");

    public static final ObjectID codeSigning = new ObjectID("1.3.6.1.5.5.7.3.3", "codeSigning");

    public static final ObjectID emailProtection = new ObjectID("1.3.6.1.5.5.7.3.4", "emailProtection");

    public static final ObjectID timeStamping = new ObjectID("1.3.6.1.5.5.7.3.8", "timeStamping");

    public static final ObjectID ocspSigning = new ObjectID("1.3.6.1.5.5.7.3.9", "OCSPSigning");

    /**
     * Insertion order is kept and duplicates are not checked, so adding serverAuth twice encodes
     * it twice.
     */
    private Vector<ObjectID> keyPurposeIDs = new Vector<ObjectID>();

    public ExtendedKeyUsage() {
    }

    public ExtendedKeyUsage(ObjectID keyPurposeID) {
        keyPurposeIDs.addElement(keyPurposeID);
    }

    public void addKeyPurposeID(ObjectID keyPurposeID) {
        keyPurposeIDs.addElement(keyPurposeID);
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        // The list is cleared before parsing, so any earlier purposes are replaced; if parsing
        // fails midway, the list holds the purposes read up to that point.
        keyPurposeIDs.removeAllElements();
        try {
            for (int i = 0; i < obj.countComponents(); i++) {
                // Each component must already be an ObjectID; any other type raises a
                // ClassCastException, which is caught and rethrown as X509ExtensionException.
                keyPurposeIDs.addElement((ObjectID) obj.getComponentAt(i));
            }
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid ExtendedKeyUsage: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (int i = 0; i < keyPurposeIDs.size(); i++) {
            seq.addComponent(keyPurposeIDs.elementAt(i));
        }
        return seq;
    }

    /**
     * Returns the key purposes in encoding order.
     */
    public ObjectID[] getKeyPurposeIDs() {
        // Returns a new array, so changes to it do not reach the list.
        return keyPurposeIDs.toArray(new ObjectID[keyPurposeIDs.size()]);
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < keyPurposeIDs.size(); i++) {
            if (i > 0) {
                buf.append(", ");
            }
            // Uses each OID's name, so a list built from the serverAuth and clientAuth constants
            // prints as "serverAuth, clientAuth".
            buf.append(keyPurposeIDs.elementAt(i).getName());
        }
        return buf.toString();
    }
}
