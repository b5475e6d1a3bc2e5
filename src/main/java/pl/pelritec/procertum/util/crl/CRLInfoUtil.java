package pl.pelritec.procertum.util.crl;

import java.security.cert.X509CRL;
import java.util.Collection;

/**
 * Krotkie opisy list CRL do komunikatow i logow.
 */
public class CRLInfoUtil {

    private CRLInfoUtil() {
    }

    /**
     * "issuer: ...; thisUpdate: ..." of one CRL; "<null>" for null.
     */
    public static String getIssuerAndThisUpdate(X509CRL crl) {
        if (crl == null) {
            return "<null>";
        }
        return "issuer: " + crl.getIssuerX500Principal() + "; thisUpdate: " + crl.getThisUpdate();
    }

    /**
     * Descriptions of all CRLs in the collection (nested collections are walked), in brackets.
     */
    public static String getIssuerAndThisUpdate(Collection<?> crls) {
        if (crls == null) {
            return "<null>";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Object o : crls) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            if (o instanceof X509CRL) {
                sb.append('(').append(getIssuerAndThisUpdate((X509CRL) o)).append(')');
            } else if (o instanceof Collection) {
                sb.append(getIssuerAndThisUpdate((Collection<?>) o));
            } else {
                sb.append(o);
            }
        }
        return sb.append(']').toString();
    }

    /**
     * "issuer: ...; thisUpdate: ...; nextUpdate: ..." of one CRL; "<null>" for null.
     */
    public static String getIssuerThisUpdateNextUpdate(X509CRL crl) {
        if (crl == null) {
            return "<null>";
        }
        return getIssuerAndThisUpdate(crl) + "; nextUpdate: " + crl.getNextUpdate();
    }
}
