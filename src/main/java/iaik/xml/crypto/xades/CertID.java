package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Represents a certificate reference (CertIDType, element Cert): certificate digest plus issuer
 * and serial number.
 */
public interface CertID extends XMLStructure {

  /** Returns the certificate digest. */
  DigestAlgAndValue getCertDigest();

  /** Returns the issuer name and serial number. */
  IssuerSerial getIssuerSerial();

  /** Returns the URI attribute, or null. */
  String getURI();

  /**
   * Digests the given certificate octets (or, if data is null, the dereferenced URI) and compares
   * the result with the certificate digest.
   */
  boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException;
}
