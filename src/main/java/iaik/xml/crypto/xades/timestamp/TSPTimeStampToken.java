package iaik.xml.crypto.xades.timestamp;

/**
 * A time-stamp token according to RFC 3161 (a CMS SignedData over a TSTInfo).
 */
public interface TSPTimeStampToken extends TimeStampToken {

  /**
   * Returns the DER encoding of the token (the ContentInfo).
   *
   * @throws TimeStampTokenException if the token cannot be encoded
   */
  byte[] getDEREncoded() throws TimeStampTokenException;
}
