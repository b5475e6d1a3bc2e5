package iaik.xml.crypto.xades.timestamp;

/**
 * Thrown when a time-stamp cannot be obtained, e.g. the time-stamp server cannot be reached or
 * rejects the request.
 */
public class TimeStampException extends Exception {

  private static final long serialVersionUID = 1L;

  public TimeStampException() {
    super();
  }

  public TimeStampException(String message) {
    super(message);
  }

  public TimeStampException(String message, Throwable cause) {
    super(message, cause);
  }

  public TimeStampException(Throwable cause) {
    super(cause);
  }
}
