/*
 * Obtains a time-stamp token for a byte stream over a raw TCP connection to a configured host and
 * port. The inherited helpers build the SHA-256 imprint and the request, and a TspClientSocket
 * sends it. The reply is then checked in the same order as in the HTTP variant: first for a
 * transport error, then for a missing token. Each failure is turned into a TimeStampException.
 */
package iaik.xml.crypto.xades.impl;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.tcpip.TspClientSocket;
import iaik.tsp.transport.tcpip.TspTcpIpFormatException;
import iaik.tsp.transport.tcpip.TspTcpIpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.xml.crypto.OctetStreamData;

public class TCPTSPTimeStampProcessor extends TSPTimeStampProcessor implements TimeStampProcessor {

  /**
   * Callers can pass this as tspPort when the server listens on the standard TSP-over-TCP port.
   */
  public final static int DEFAULT_TSP_TCP_PORT = 318;

  protected int port_;
  protected String host_;

  /**
   * Neither value is checked here, so an unknown host or an unreachable port only shows up later,
   * as a TimeStampException from timeStamp.
   */
  public TCPTSPTimeStampProcessor(String tspHost, int tspPort) {
    host_ = tspHost;
    port_ = tspPort;
  }


  public TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException {
    if (data == null) {
      throw new NullPointerException("Argument 'data' must not be null");
    }
    // The imprint is computed before the socket is opened, so a read failure on data never
    // contacts the server.
    TimeStampReq req = createTimeStampReq(calculateMessageImprint(data));
    TspTcpIpResponse response;
    try {
      // A new socket client is created on every call, so the processor keeps no connection between
      // calls.
      response = (new TspClientSocket(host_, port_, 60000)).sendRequest(req);
    } catch (UnknownHostException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (IOException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (CodingException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (TspTcpIpFormatException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    }
    // A transport-level error response is checked before the TSP response body is inspected.
    if (response.isErrorResponse()) {
      throw new TimeStampException("Failed to receive time-stamp, " + response.getErrorMsg());
    }
    TimeStampResp respMessage = response.getTimeStampResp();
    iaik.tsp.TimeStampToken timeStampToken = respMessage.getTimeStampToken();
    // A non-error response may still lack a token; the PKI failure info, or else the PKI status
    // info, explains why the server declined.
    if (timeStampToken == null) {
      throw new TimeStampException("Failed to receive time-stamp, "
          + (respMessage.getPKIStatusInfo().getPKIFailureInfo() != null
              ? respMessage.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo()
              : respMessage.getPKIStatusInfo()));
    }
    return new TSPTimeStampTokenImpl(timeStampToken);
  }


}
