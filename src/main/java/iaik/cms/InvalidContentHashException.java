package iaik.cms;

/**
 * Thrown when the hash of the content does not match the value of the messageDigest attribute
 * (or the digest the signature was calculated over).
 */
public class InvalidContentHashException extends CMSSignatureException {

  private static final long serialVersionUID = 1L;

  public InvalidContentHashException(String message) {
    super(message);
  }

  /**
   * @param message the detail message
   * @param signerID identifies the signer whose content hash is invalid
   */
  public InvalidContentHashException(String message, CertificateIdentifier signerID) {
    super(message, signerID);
  }
}
