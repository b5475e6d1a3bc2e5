package iaik.smime.ess;

/**
 * Unchecked exception for errors in ESS structures where no checked exception can be thrown.
 */
public class ESSRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an ESSRuntimeException with the given message.
   */
  public ESSRuntimeException(String message) {
    super(message);
  }
}
