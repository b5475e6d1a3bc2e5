/*
 * Holds the revocation reason of a CRL entry as an int and converts it to and from ASN.1 through
 * Bouncy Castle's CRLReason. init re-encodes the given object with DerCoder and reads the
 * ENUMERATED value. toASN1Object looks up the CRLReason for the stored code and decodes its DER
 * back into an ASN1Object. toString maps the code to a name by using the value directly as an
 * index into NAMES.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.x509.CRLReason;

/**
 * The ReasonCode CRL entry extension: the ENUMERATED reason of a revocation.
 */
public class ReasonCode extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.21", "ReasonCode");

    public static final int unspecified = 0;

    public static final int keyCompromise = 1;

    public static final int cACompromise = 2;

    public static final int affiliationChanged = 3;

    public static final int superseded = 4;

    public static final int cessationOfOperation = 5;

    public static final int certificateHold = 6;

    public static final int removeFromCRL = 8;

    public static final int privilegeWithdrawn = 9;

    public static final int aACompromise = 10;

    /**
     * Indexed by the code itself, so value 7, which has no constant, holds the entry "7" to keep
     * removeFromCRL at index 8 and aACompromise at index 10.
     */
    private static final String[] NAMES = {"unspecified", "keyCompromise", "cACompromise",
        "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", "7",
        "removeFromCRL", "privilegeWithdrawn", "aACompromise"};

    private int reasonCode;

    public ReasonCode() {
    }

    /**
     * The code is stored unchecked; any int is accepted here.
     */
    public ReasonCode(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            // Input that is not an ENUMERATED makes getInstance throw, and the catch rethrows it
            // as X509ExtensionException with the cause's message.
            reasonCode = CRLReason.getInstance(DerCoder.encode(obj)).getValue().intValue();
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid ReasonCode: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            return DerCoder.decode(CRLReason.lookup(reasonCode).getEncoded("DER"));
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode ReasonCode: " + e.getMessage());
        }
    }

    /**
     * Returns the reason code (one of the constants of this class).
     */
    public int get() {
        return reasonCode;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        // Codes 0 to 10 print as their name, and 7 prints as "7"; any other value, such as -1 or
        // 11, prints as the plain number.
        return (reasonCode >= 0 && reasonCode < NAMES.length) ? NAMES[reasonCode] : String.valueOf(reasonCode);
    }
}
