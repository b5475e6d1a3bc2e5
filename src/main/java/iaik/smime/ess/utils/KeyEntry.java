package iaik.smime.ess.utils;

import iaik.utils.KeyAndCertificate;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A key entry of a KeyDatabase: a private key, its certificate chain (the certificate of the
 * key first) and its alias.
 */
public class KeyEntry {

  private PrivateKey privateKey;
  private X509Certificate[] certificateChain;
  private String alias;

  /**
   * Creates an entry for the given key, chain and alias.
   */
  public KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain, String alias) {
    if (privateKey == null) {
      throw new NullPointerException("Private key must not be null!");
    }
    if (certificateChain == null || certificateChain.length == 0) {
      throw new IllegalArgumentException("Certificate chain must not be empty!");
    }
    this.privateKey = privateKey;
    this.certificateChain = certificateChain;
    this.alias = alias;
  }

  /**
   * Returns the private key.
   */
  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  /**
   * Returns the certificate chain, the certificate of the key first.
   */
  public X509Certificate[] getCertificateChain() {
    return certificateChain;
  }

  /**
   * Returns the alias.
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Returns key and chain as KeyAndCertificate.
   */
  public KeyAndCertificate getKeyAndCertificate() {
    return new KeyAndCertificate(privateKey, certificateChain);
  }
}
