package iaik.tsp;

/**
 * Thrown when the verification of a time stamp token fails.
 */
public class TspVerificationException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a TspVerificationException with the given message.
   */
  public TspVerificationException(String message) {
    super(message);
  }
}
