package iaik.xml.crypto.xades.timestamp;

/**
 * Thrown when a time-stamp token cannot be decoded, encoded or checked.
 */
public class TimeStampTokenException extends Exception {

  private static final long serialVersionUID = 1L;

  public TimeStampTokenException() {
    super();
  }

  public TimeStampTokenException(String message) {
    super(message);
  }

  public TimeStampTokenException(String message, Throwable cause) {
    super(message, cause);
  }

  public TimeStampTokenException(Throwable cause) {
    super(cause);
  }
}
