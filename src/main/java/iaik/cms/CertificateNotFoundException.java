package iaik.cms;

/**
 * Thrown when the certificate of a signer cannot be found, e.g. in the certificate set of a
 * SignedData.
 */
public class CertificateNotFoundException extends CMSSignatureException {

  private static final long serialVersionUID = 1L;

  public CertificateNotFoundException(String message) {
    super(message);
  }

  /**
   * @param message the detail message
   * @param signerID identifies the signer whose certificate was not found
   */
  public CertificateNotFoundException(String message, CertificateIdentifier signerID) {
    super(message, signerID);
  }
}
