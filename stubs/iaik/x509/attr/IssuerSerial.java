// Replacement of the absent toolkit class iaik.x509.attr.IssuerSerial, written from its callers in this tree.
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.GeneralNames;

import java.math.BigInteger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * <pre>
 * IssuerSerial ::= SEQUENCE {
 *   issuer     GeneralNames,
 *   serial     CertificateSerialNumber,
 *   issuerUID  UniqueIdentifier OPTIONAL }
 * </pre>
 */
public class IssuerSerial {

    private org.bouncycastle.asn1.x509.IssuerSerial issuerSerial;

    /**
     * Creates the IssuerSerial of a certificate (its issuer name and serial number).
     */
    public IssuerSerial(java.security.cert.X509Certificate cert) {
        X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
        issuerSerial = new org.bouncycastle.asn1.x509.IssuerSerial(
            new org.bouncycastle.asn1.x509.GeneralNames(new GeneralName(issuer)), cert.getSerialNumber());
    }

    public IssuerSerial(ASN1Object obj) throws CodingException {
        try {
            issuerSerial = org.bouncycastle.asn1.x509.IssuerSerial.getInstance(DerCoder.encode(obj));
        } catch (Exception e) {
            throw new CodingException("Invalid IssuerSerial: " + e.getMessage());
        }
    }

    /**
     * Returns the issuer names.
     */
    public GeneralNames getIssuer() throws CodingException {
        try {
            return new GeneralNames(DerCoder.decode(issuerSerial.getIssuer().getEncoded("DER")));
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException(e.getMessage());
        }
    }

    public BigInteger getSerial() {
        return issuerSerial.getSerial().getValue();
    }

    public ASN1Object toASN1Object() throws CodingException {
        try {
            return DerCoder.decode(issuerSerial.getEncoded("DER"));
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException(e.getMessage());
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        org.bouncycastle.asn1.x509.GeneralName[] names = issuerSerial.getIssuer().getNames();
        buf.append("issuer: ");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append(names[i].getName());
        }
        buf.append("; serial: ").append(issuerSerial.getSerial().getValue().toString(16));
        return buf.toString();
    }
}
