package iaik.smime.ess;

/**
 * Thrown when an ESS (RFC 2634) structure cannot be created or processed.
 */
public class ESSException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an ESSException with the given message.
   */
  public ESSException(String message) {
    super(message);
  }
}
