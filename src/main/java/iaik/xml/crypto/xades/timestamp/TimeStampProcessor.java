package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

/**
 * Produces time-stamp tokens. An instance is put into the signing or extension context under the
 * key "iaik.xml.crypto.xades.timestamp.TimeStampProcessor".
 */
public interface TimeStampProcessor {

  /**
   * Obtains a time-stamp token over the given data.
   *
   * @param data the data to time-stamp
   * @return the token
   * @throws TimeStampException if no token can be obtained
   */
  TimeStampToken timeStamp(OctetStreamData data) throws TimeStampException;
}
