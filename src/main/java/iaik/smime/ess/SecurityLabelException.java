package iaik.smime.ess;

/**
 * Thrown when the ESSSecurityLabel of a message is invalid or not accepted by the security label
 * handler.
 */
public class SecurityLabelException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a SecurityLabelException with the given message.
   */
  public SecurityLabelException(String message) {
    super(message);
  }
}
