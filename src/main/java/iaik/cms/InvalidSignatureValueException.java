package iaik.cms;

/**
 * Thrown when a signature value does not verify.
 */
public class InvalidSignatureValueException extends CMSSignatureException {

  private static final long serialVersionUID = 1L;

  public InvalidSignatureValueException(String message) {
    super(message);
  }

  /**
   * @param message the detail message
   * @param signerID identifies the signer whose signature value is invalid
   */
  public InvalidSignatureValueException(String message, CertificateIdentifier signerID) {
    super(message, signerID);
  }
}
