package pl.pelritec.procertum.dialogs;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Source of the certificate list that CertificateSelectionDialog reloads when the user asks for a
 * refresh. The dialog calls it off the event dispatch thread.
 */
public interface RefreshCertificatesListener {

    /**
     * Reads the current certificates again, e.g. from the token.
     */
    public Collection<CertificateEntry> getCertificates() throws IOException, CertificateException;
}
