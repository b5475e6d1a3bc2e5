/*
 * Obtains a time-stamp token for a byte stream over HTTP. The inherited helpers hash the data into
 * a SHA-256 imprint and build a request that asks for the server certificate, then a TspHttpClient
 * sends it to the configured URL. Transport and encoding failures, error responses and replies
 * without a token all become a TimeStampException.
 */
package iaik.xml.crypto.xades.impl;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.crypto.OctetStreamData;

public class HTTPTSPTimeStampProcessor extends TSPTimeStampProcessor implements TimeStampProcessor {
  
  protected URL url_;

  public HTTPTSPTimeStampProcessor(String timeStampServerUrl) 
    throws MalformedURLException {
    // The address is parsed once here, so a malformed URL fails at construction rather than on
    // each timeStamp call.
    url_ = new URL(timeStampServerUrl);
  }

  public TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException {
    TspHttpResponse response;
    try {
      // Hashing runs before any connection, and a new client is built on every call.
      response = (new TspHttpClient(url_)).sendRequest(createTimeStampReq(calculateMessageImprint(data)));
    } catch (IOException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    } catch (CodingException e) {
      throw new TimeStampException("Failed to receive time-stamp, " + e.getMessage());
    }

    if (response.isErrorResponse()) {
      throw new TimeStampException("Failed to receive time-stamp, " + response.getErrorMsg());
    }
    TimeStampResp respMessage = response.getTimeStampResp();
    iaik.tsp.TimeStampToken timeStampToken = respMessage.getTimeStampToken();
    if (timeStampToken == null) {
      // A non-error reply may still lack a token; the PKI failure info, or else the whole status
      // info, goes into the message.
      throw new TimeStampException("Failed to receive time-stamp, " + (respMessage.getPKIStatusInfo().getPKIFailureInfo() != null ? respMessage.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo() : respMessage.getPKIStatusInfo()));
    }
    return new TSPTimeStampTokenImpl(timeStampToken);
  }
  
}
