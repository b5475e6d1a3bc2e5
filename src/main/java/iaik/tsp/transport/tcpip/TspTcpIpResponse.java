package iaik.tsp.transport.tcpip;

import iaik.tsp.TimeStampResp;

/**
 * The answer of a time stamp server received over the RFC 3161 socket protocol: either a
 * finalMsgRep holding a TimeStampResp or an errorMsgRep holding a human readable message.
 */
public class TspTcpIpResponse {

  private String errorMsg;
  private TimeStampResp timeStampResp;

  TspTcpIpResponse(TimeStampResp timeStampResp) {
    this.timeStampResp = timeStampResp;
  }

  TspTcpIpResponse(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /**
   * Returns true if the server did not answer with a time stamp response.
   */
  public boolean isErrorResponse() {
    return timeStampResp == null;
  }

  /**
   * Returns the error message of an error response, null otherwise.
   */
  public String getErrorMsg() {
    return errorMsg;
  }

  /**
   * Returns the time stamp response, null for an error response.
   */
  public TimeStampResp getTimeStampResp() {
    return timeStampResp;
  }
}
