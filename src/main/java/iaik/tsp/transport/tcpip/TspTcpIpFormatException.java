package iaik.tsp.transport.tcpip;

/**
 * Thrown when a message received over the RFC 3161 socket protocol is malformed.
 */
public class TspTcpIpFormatException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a TspTcpIpFormatException with the given message.
   */
  public TspTcpIpFormatException(String message) {
    super(message);
  }
}
