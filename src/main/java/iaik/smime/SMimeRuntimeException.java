package iaik.smime;

import javax.mail.MessagingException;

/**
 * Unchecked exception for S/MIME errors in methods that cannot throw a checked exception.
 */
public class SMimeRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an SMimeRuntimeException with the given message.
   */
  public SMimeRuntimeException(String message) {
    super(message);
  }

  /**
   * Creates an SMimeRuntimeException with the given message, caused by the given exception.
   */
  public SMimeRuntimeException(String message, MessagingException cause) {
    super(message, cause);
  }
}
