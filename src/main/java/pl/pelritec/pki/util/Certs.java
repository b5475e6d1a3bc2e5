package pl.pelritec.pki.util;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * Pomocnicze metody odczytu danych certyfikatu.
 */
public class Certs {

    private Certs() {
    }

    /**
     * OIDs of the certificate policies (extension certificatePolicies) in their order; null when
     * the certificate has no such extension.
     *
     * @throws IllegalArgumentException when the extension cannot be decoded
     */
    public static Vector<String> getPoliciesOID(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
        if (ext == null) {
            return null;
        }
        CertificatePolicies policies;
        try {
            policies = CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid certificatePolicies extension", e);
        }
        Vector<String> result = new Vector<String>();
        for (PolicyInformation pi : policies.getPolicyInformation()) {
            result.add(pi.getPolicyIdentifier().getId());
        }
        return result;
    }
}
