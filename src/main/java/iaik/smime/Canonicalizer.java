package iaik.smime;

import iaik.utils.LineInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Brings the content of a body part into the canonical form that is signed (RFC 5751,
 * section 3.1.1) while it is read from a MIME entity.
 */
public abstract class Canonicalizer {

  /**
   * Returns a stream reading the canonical form of the lines of the given stream up to the
   * line with the given multipart boundary delimiter. The line break preceding the delimiter line
   * belongs to the delimiter (RFC 2046) and is not part of the content. The delimiter line is
   * consumed; the given stream then stands at the line following it.
   *
   * @param in the line stream, standing at the first line of the content
   * @param boundary the multipart boundary (without the leading "--"), or null to read to the
   *   end of the stream
   */
  public abstract InputStream canonicalizeInputStream(LineInputStream in, String boundary)
      throws IOException;
}
