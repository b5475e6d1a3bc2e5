package pl.pelritec.procertum.dialogs;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Pomocnicze metody okien z informacjami o certyfikacie.
 */
public class CertificateInfoHelpers {

    private CertificateInfoHelpers() {
    }

    /**
     * Whether the current time lies within the certificate's validity period.
     */
    public static boolean certDateValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            return false;
        }
    }
}
