/*
 * Wraps the DeltaCRLIndicator extension as a single BigInteger base CRL number. The number is read
 * through Bouncy Castle's ASN1Integer from the DER encoding and written back as a library INTEGER.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * The DeltaCRLIndicator extension marks a delta CRL and gives the number of its base CRL.
 */
public class DeltaCRLIndicator extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.27", "DeltaCRLIndicator");

    /**
     * Zero until set by the constructor or by init.
     */
    private BigInteger baseCRLNumber = BigInteger.ZERO;

    public DeltaCRLIndicator() {
    }

    public DeltaCRLIndicator(BigInteger baseCRLNumber) {
        this.baseCRLNumber = baseCRLNumber;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            // Bytes that do not parse as an INTEGER make getInstance throw, which is rethrown as
            // X509ExtensionException.
            baseCRLNumber = ASN1Integer.getInstance(DerCoder.encode(obj)).getValue();
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid DeltaCRLIndicator: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        return new INTEGER(baseCRLNumber);
    }

    /**
     * Returns the CRL number of the base CRL.
     */
    public BigInteger getBaseCRLNumber() {
        return baseCRLNumber;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        // Prints hex with a 0x prefix; for example, 255 becomes "0xff".
        return "0x" + baseCRLNumber.toString(16);
    }
}
