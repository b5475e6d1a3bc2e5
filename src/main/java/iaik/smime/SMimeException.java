package iaik.smime;

/**
 * Thrown when an S/MIME message cannot be created or processed.
 */
public class SMimeException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an SMimeException with the given message.
   */
  public SMimeException(String message) {
    super(message);
  }
}
