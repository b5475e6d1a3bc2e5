package iaik.smime.ess.utils;

import iaik.x509.X509Certificate;

/**
 * A certificate entry of a KeyDatabase: a certificate and its alias.
 */
public class CertificateEntry {

  private X509Certificate certificate;
  private String alias;

  /**
   * Creates an entry for the given certificate and alias.
   */
  public CertificateEntry(X509Certificate certificate, String alias) {
    if (certificate == null) {
      throw new NullPointerException("Certificate must not be null!");
    }
    this.certificate = certificate;
    this.alias = alias;
  }

  /**
   * Returns the certificate.
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Returns the alias.
   */
  public String getAlias() {
    return alias;
  }
}
