package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

/**
 * The answer of a time stamp server to a request sent over HTTP (RFC 3161, section 3.4). Either
 * a parsed TimeStampResp (HTTP 200) or, for any other HTTP status, the HTTP code and the error
 * message (the response body read as ISO-8859-1, or the HTTP status text if the body is empty).
 */
public class TspHttpResponse {

  private int httpCode;
  private String errorMsg;
  private TimeStampResp timeStampResp;

  TspHttpResponse(int httpCode, TimeStampResp timeStampResp) {
    this.httpCode = httpCode;
    this.timeStampResp = timeStampResp;
  }

  TspHttpResponse(int httpCode, String errorMsg) {
    this.httpCode = httpCode;
    this.errorMsg = errorMsg;
  }

  /**
   * Returns true if the server did not answer with a time stamp response.
   */
  public boolean isErrorResponse() {
    return timeStampResp == null;
  }

  /**
   * Returns the HTTP status code of the answer.
   */
  public int getHttpCode() {
    return httpCode;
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
