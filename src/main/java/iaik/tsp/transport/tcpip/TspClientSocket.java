package iaik.tsp.transport.tcpip;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends time stamp requests over the socket based transport of RFC 3161, section 3.3. Every
 * message is framed as a 4 byte big-endian length (of flag and value), a 1 byte flag and the
 * value. The request goes as tspMsg (flag 0); the server answers with finalMsgRep (flag 5,
 * DER encoded TimeStampResp) or errorMsgRep (flag 6, human readable text). A partialMsgRep
 * (flag 4, 4 byte nextPollReference and 4 byte timeToCheckBack in seconds) is followed by
 * polling with pollReq (flag 2) until a final answer arrives; pollRep (flag 3) gives a new
 * reference and time to check back.
 */
public class TspClientSocket {

  static final int TSP_MSG = 0;
  static final int POLL_REP = 1;
  static final int POLL_REQ = 2;
  static final int NEG_POLL_REP = 3;
  static final int PARTIAL_MSG_REP = 4;
  static final int FINAL_MSG_REP = 5;
  static final int ERROR_MSG_REP = 6;

  /** Upper bound for a message length, to reject garbage before allocating. */
  private static final int MAX_MESSAGE_LENGTH = 16 * 1024 * 1024;

  private String host;
  private int port;
  private int timeout;

  /**
   * Creates a client for the time stamp server at the given host and port.
   *
   * @param host the server host
   * @param port the server port (318 is the registered port)
   * @param timeout the connect and read timeout in milliseconds (0 for none)
   */
  public TspClientSocket(String host, int port, int timeout) {
    if (host == null) {
      throw new NullPointerException("Argument \"host\" must not be null");
    }
    this.host = host;
    this.port = port;
    this.timeout = timeout;
  }

  /**
   * Sends the request and returns the answer of the server.
   *
   * @throws IOException if the connection fails
   * @throws CodingException if the TimeStampResp sent by the server cannot be decoded
   * @throws TspTcpIpFormatException if the server sends a malformed or unexpected message
   */
  public TspTcpIpResponse sendRequest(TimeStampReq request)
      throws IOException, CodingException, TspTcpIpFormatException {
    if (request == null) {
      throw new NullPointerException("Argument \"request\" must not be null");
    }
    byte[] message = request.getEncoded();
    int flag = TSP_MSG;
    while (true) {
      Socket socket = new Socket();
      try {
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(message.length + 1);
        out.writeByte(flag);
        out.write(message);
        out.flush();

        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length;
        int replyFlag;
        byte[] value;
        try {
          length = in.readInt();
          if (length < 1 || length > MAX_MESSAGE_LENGTH) {
            throw new TspTcpIpFormatException("Invalid message length " + length);
          }
          replyFlag = in.readUnsignedByte();
          value = new byte[length - 1];
          in.readFully(value);
        } catch (EOFException e) {
          throw new TspTcpIpFormatException("Incomplete message from time stamp server");
        }

        switch (replyFlag) {
          case FINAL_MSG_REP:
            return new TspTcpIpResponse(new TimeStampResp(value));
          case ERROR_MSG_REP:
            return new TspTcpIpResponse(new String(value, "US-ASCII"));
          case PARTIAL_MSG_REP:
          case POLL_REP:
            if (value.length < 8) {
              throw new TspTcpIpFormatException("Invalid polling message of length " + value.length);
            }
            // poll again with the reference given, after the time to check back
            message = new byte[4];
            System.arraycopy(value, 0, message, 0, 4);
            flag = POLL_REQ;
            long seconds = ((value[4] & 0xffL) << 24) | ((value[5] & 0xffL) << 16)
                | ((value[6] & 0xffL) << 8) | (value[7] & 0xffL);
            if (timeout > 0 && seconds * 1000 > timeout) {
              throw new IOException("Time stamp server asks to check back after " + seconds
                  + " seconds, longer than the timeout");
            }
            try {
              Thread.sleep(seconds * 1000);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              throw new IOException("Interrupted while waiting for the time stamp server");
            }
            break;
          case NEG_POLL_REP:
            return new TspTcpIpResponse("Time stamp server has no pending response for the request");
          default:
            throw new TspTcpIpFormatException("Unknown message flag " + replyFlag);
        }
      } finally {
        socket.close();
      }
    }
  }
}
