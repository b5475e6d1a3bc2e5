package iaik.cms;

import iaik.x509.X509Certificate;

/**
 * A KeyIdentifier that identifies a certificate (IssuerAndSerialNumber, SubjectKeyID,
 * RecipientKeyIdentifier). The key id types are 0 (IssuerAndSerialNumber), 1 (SubjectKeyID)
 * and 2 (RecipientKeyIdentifier).
 */
public interface CertificateIdentifier extends KeyIdentifier {

  /**
   * Checks whether this identifier identifies the given certificate.
   *
   * @param cert the certificate to check
   * @return true if the certificate is identified by this identifier
   */
  public boolean identifiesCert(X509Certificate cert);
}
