package iaik.cms;

/**
 * Thrown when a cryptographic operation (e.g. a cipher operation of a cipher engine) fails.
 */
public class CMSCryptoException extends CMSException {

  private static final long serialVersionUID = 1L;

  public CMSCryptoException() {
    super();
  }

  public CMSCryptoException(String message) {
    super(message);
  }
}
