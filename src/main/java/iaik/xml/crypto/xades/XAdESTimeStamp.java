package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Common view of the XAdES time-stamp properties (XAdESTimeStampType): the included
 * data, the canonicalization method and the encapsulated time-stamp token.
 */
public interface XAdESTimeStamp extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the encapsulated time-stamp token, or null if none has been produced yet. */
  TimeStampToken getTimeStampToken();

  /** Returns the Include elements (unmodifiable list of {@link Include}). */
  List getIncludes();

  /** Returns the canonicalization method used for the time-stamped data. */
  CanonicalizationMethod getCanonicalizationMethod() throws NoSuchAlgorithmException;

  /** Returns the time-stamped input as cached during validation or production, or null. */
  InputStream getTimeStampInputStream();

  /**
   * Rebuilds the time-stamped input and checks it against the message imprint of the token.
   *
   * @return true if the imprint matches
   */
  boolean validate(XMLCryptoContext context) throws XMLSignatureException;
}
