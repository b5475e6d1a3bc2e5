package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.RDN;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ReasonFlags;

/**
 * The IssuingDistributionPoint CRL extension:
 * <pre>
 * IssuingDistributionPoint ::= SEQUENCE {
 *   distributionPoint          [0] DistributionPointName OPTIONAL,
 *   onlyContainsUserCerts      [1] BOOLEAN DEFAULT FALSE,
 *   onlyContainsCACerts        [2] BOOLEAN DEFAULT FALSE,
 *   onlySomeReasons            [3] ReasonFlags OPTIONAL,
 *   indirectCRL                [4] BOOLEAN DEFAULT FALSE,
 *   onlyContainsAttributeCerts [5] BOOLEAN DEFAULT FALSE }
 * </pre>
 * The reason flags are returned as an int in which bit n of the ReasonFlags BIT STRING
 * (unused is bit 0, aACompromise bit 8) has the value {@code 1 << n}; -1 means absent.
 */
public class IssuingDistributionPoint extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.28", "IssuingDistributionPoint");

    private org.bouncycastle.asn1.x509.IssuingDistributionPoint idp =
        new org.bouncycastle.asn1.x509.IssuingDistributionPoint(null, false, false, null, false, false);

    /**
     * The distribution point name: GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer).
     */
    private ASN1Type distributionPointName;

    private int reasonFlags = -1;

    public IssuingDistributionPoint() {
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            idp = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(DerCoder.encode(obj));
            distributionPointName = null;
            DistributionPointName dpName = idp.getDistributionPoint();
            if (dpName != null) {
                ASN1Object name = DerCoder.decode(dpName.getName().toASN1Primitive().getEncoded("DER"));
                if (dpName.getType() == DistributionPointName.FULL_NAME) {
                    distributionPointName = new GeneralNames(name);
                } else {
                    distributionPointName = new RDN(name);
                }
            }
            reasonFlags = -1;
            ReasonFlags reasons = idp.getOnlySomeReasons();
            if (reasons != null) {
                byte[] bits = reasons.getBytes();
                reasonFlags = 0;
                for (int i = 0; i < 9 && i / 8 < bits.length; i++) {
                    if ((bits[i / 8] & (0x80 >> (i % 8))) != 0) {
                        reasonFlags |= 1 << i;
                    }
                }
            }
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid IssuingDistributionPoint: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            return DerCoder.decode(idp.getEncoded("DER"));
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode IssuingDistributionPoint: " + e.getMessage());
        }
    }

    /**
     * Returns the distribution point name (GeneralNames for a full name, RDN for a name relative
     * to the CRL issuer), or null if absent.
     */
    public ASN1Type getDistributionPointName() {
        return distributionPointName;
    }

    public boolean getOnlyContainsUserCerts() {
        return idp.onlyContainsUserCerts();
    }

    public boolean getOnlyContainsCaCerts() {
        return idp.onlyContainsCACerts();
    }

    public boolean getOnlyContainsAttributeCerts() {
        return idp.onlyContainsAttributeCerts();
    }

    public boolean getIndirectCRL() {
        return idp.isIndirectCRL();
    }

    /**
     * Returns the onlySomeReasons flags, or -1 if absent.
     */
    public int getReasonFlags() {
        return reasonFlags;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (distributionPointName != null) {
            buf.append("distributionPoint: ").append(distributionPointName).append("\n");
        }
        buf.append("onlyContainsUserCerts: ").append(getOnlyContainsUserCerts()).append("\n");
        buf.append("onlyContainsCACerts: ").append(getOnlyContainsCaCerts()).append("\n");
        if (reasonFlags != -1) {
            buf.append("onlySomeReasons: 0x").append(Integer.toHexString(reasonFlags)).append("\n");
        }
        buf.append("indirectCRL: ").append(getIndirectCRL()).append("\n");
        buf.append("onlyContainsAttributeCerts: ").append(getOnlyContainsAttributeCerts());
        return buf.toString();
    }
}
