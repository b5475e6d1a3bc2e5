package iaik.xml.crypto.xades.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.crypto.OctetStreamData;

/**
 * A time-stamp token as carried by the XAdES time-stamp properties.
 */
public interface TimeStampToken {

  /** Returns the time at which the token was generated. */
  Date getTime();

  /** Returns the certificate of the time-stamping authority, or null if it is not known. */
  X509Certificate getTSACertificate();

  /**
   * Hashes the given data with the hash algorithm of the token and compares the result with the
   * hashed message of the token.
   *
   * @param data the time-stamped data
   * @return true if the hash values match
   * @throws TimeStampTokenException if the data cannot be read or hashed
   */
  boolean validateHashValue(OctetStreamData data) throws TimeStampTokenException;
}
