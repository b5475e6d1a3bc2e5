package iaik.smime.ess.utils;

/**
 * Thrown when a KeyStoreDatabase cannot be initialized, searched or stored.
 */
public class KeyStoreDatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a KeyStoreDatabaseException with the given message.
   */
  public KeyStoreDatabaseException(String message) {
    super(message);
  }
}
