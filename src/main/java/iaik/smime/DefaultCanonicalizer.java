package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * The canonicalization of RFC 5751 (section 3.1.1): every line ends with CRLF, the line content
 * is left as it is.
 */
public class DefaultCanonicalizer extends Canonicalizer {

  public InputStream canonicalizeInputStream(LineInputStream in, String boundary)
      throws IOException {
    if (in == null) {
      throw new NullPointerException("Input stream must not be null!");
    }
    return new CanonicalInputStream(in, boundary);
  }

  /**
   * Reads lines and returns them separated by CRLF, up to the boundary delimiter line.
   */
  static class CanonicalInputStream extends InputStream {

    private static final byte[] CRLF = { '\r', '\n' };

    private LineInputStream in;
    private String delimiter;
    private byte[] line;
    private int pos;
    private boolean first = true;
    private boolean eof;

    CanonicalInputStream(LineInputStream in, String boundary) {
      this.in = in;
      if (boundary != null) {
        this.delimiter = "--" + trimTrailingWhitespace(boundary);
      }
    }

    private static String trimTrailingWhitespace(String s) {
      int end = s.length();
      while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
        end--;
      }
      return s.substring(0, end);
    }

    /**
     * Reads the next line into the buffer, preceded by the CRLF ending the previous line.
     * Returns false at the delimiter line or the end of the stream.
     */
    private boolean nextLine() throws IOException {
      if (eof) {
        return false;
      }
      String next = in.readLine();
      if (next == null) {
        eof = true;
        return false;
      }
      if (delimiter != null) {
        String trimmed = trimTrailingWhitespace(next);
        if (trimmed.equals(delimiter) || trimmed.equals(delimiter + "--")) {
          eof = true;
          return false;
        }
      }
      // readLine maps each byte to one char (ISO-8859-1), so this gives back the raw bytes
      byte[] bytes = next.getBytes("ISO-8859-1");
      if (first) {
        line = bytes;
        first = false;
      } else {
        line = new byte[bytes.length + 2];
        System.arraycopy(CRLF, 0, line, 0, 2);
        System.arraycopy(bytes, 0, line, 2, bytes.length);
      }
      pos = 0;
      return true;
    }

    public int read() throws IOException {
      while (line == null || pos >= line.length) {
        if (!nextLine()) {
          return -1;
        }
      }
      return line[pos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) {
        return 0;
      }
      while (line == null || pos >= line.length) {
        if (!nextLine()) {
          return -1;
        }
      }
      int n = Math.min(len, line.length - pos);
      System.arraycopy(line, pos, b, off, n);
      pos += n;
      return n;
    }

    public int available() {
      return (line == null) ? 0 : line.length - pos;
    }
  }
}
