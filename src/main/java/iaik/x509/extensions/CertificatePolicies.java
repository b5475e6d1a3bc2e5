/*
 * Holds the CertificatePolicies extension as an array of PolicyInformation. init builds the array
 * from each component of the given ASN.1 sequence, and toASN1Object writes the entries back in the
 * same order.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The CertificatePolicies extension: {@code SEQUENCE SIZE (1..MAX) OF PolicyInformation}.
 */
public class CertificatePolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.32", "CertificatePolicies");

    /**
     * Starts empty so that toASN1Object and toString work before init; the constructor and the
     * getter share the array itself rather than a copy.
     */
    private PolicyInformation[] policyInformation = new PolicyInformation[0];

    public CertificatePolicies() {
    }

    public CertificatePolicies(PolicyInformation[] policyInformation) {
        this.policyInformation = policyInformation;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            // The components are parsed into a new array that replaces the field only after every
            // component has decoded, so a failure leaves the previous policies in place; an empty
            // sequence yields an empty array.
            PolicyInformation[] pis = new PolicyInformation[obj.countComponents()];
            for (int i = 0; i < pis.length; i++) {
                pis[i] = new PolicyInformation(obj.getComponentAt(i));
            }
            policyInformation = pis;
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid CertificatePolicies: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            // Each entry is encoded by its own toASN1Object, and any exception from it is rethrown
            // as X509ExtensionException.
            SEQUENCE seq = new SEQUENCE();
            for (int i = 0; i < policyInformation.length; i++) {
                seq.addComponent(policyInformation[i].toASN1Object());
            }
            return seq;
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode CertificatePolicies: " + e.getMessage());
        }
    }

    /**
     * Returns the policies in encoding order.
     */
    public PolicyInformation[] getPolicyInformation() {
        return policyInformation;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Prints one policy per line, with no trailing newline.
        for (int i = 0; i < policyInformation.length; i++) {
            if (i > 0) {
                buf.append("\n");
            }
            buf.append(policyInformation[i]);
        }
        return buf.toString();
    }
}
