package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends time stamp requests to a time stamp server with HTTP POST as described in RFC 3161,
 * section 3.4: the DER encoded TimeStampReq is posted with content type
 * application/timestamp-query, the server answers with a DER encoded TimeStampResp of content
 * type application/timestamp-reply.
 */
public class TspHttpClient {

  private static final String QUERY_CONTENT_TYPE = "application/timestamp-query";
  private static final String REPLY_CONTENT_TYPE = "application/timestamp-reply";

  private URL url;

  /**
   * Creates a client for the time stamp server at the given URL.
   */
  public TspHttpClient(URL url) {
    if (url == null) {
      throw new NullPointerException("Argument \"url\" must not be null");
    }
    this.url = url;
  }

  /**
   * Sends the request and returns the answer of the server.
   *
   * @param request the time stamp request
   * @return the answer; for an HTTP status other than 200 an error response
   * @throws IOException if the connection fails
   * @throws CodingException if the answer of the server cannot be decoded
   */
  public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
    if (request == null) {
      throw new NullPointerException("Argument \"request\" must not be null");
    }
    byte[] encoded = request.getEncoded();
    URLConnection connection = url.openConnection();
    if (!(connection instanceof HttpURLConnection)) {
      throw new IOException("Not an HTTP URL: " + url);
    }
    HttpURLConnection http = (HttpURLConnection) connection;
    try {
      http.setRequestMethod("POST");
      http.setDoOutput(true);
      http.setDoInput(true);
      http.setUseCaches(false);
      http.setRequestProperty("Content-Type", QUERY_CONTENT_TYPE);
      http.setRequestProperty("Accept", REPLY_CONTENT_TYPE);
      http.setFixedLengthStreamingMode(encoded.length);
      OutputStream out = http.getOutputStream();
      try {
        out.write(encoded);
        out.flush();
      } finally {
        out.close();
      }

      int code = http.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK) {
        byte[] body = readAll(http.getInputStream());
        if (body.length == 0) {
          return new TspHttpResponse(code, "Empty response from time stamp server");
        }
        return new TspHttpResponse(code, new TimeStampResp(body));
      }
      byte[] body = readAll(http.getErrorStream());
      String message;
      if (body.length > 0) {
        message = new String(body, "ISO-8859-1");
      } else {
        message = http.getResponseMessage();
        if (message == null) {
          message = "HTTP " + code;
        }
      }
      return new TspHttpResponse(code, message);
    } finally {
      http.disconnect();
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    if (in == null) {
      return buffer.toByteArray();
    }
    try {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) != -1) {
        buffer.write(chunk, 0, read);
      }
    } finally {
      in.close();
    }
    return buffer.toByteArray();
  }
}
