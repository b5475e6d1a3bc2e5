package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Represents an OCSPRef element: the digest of an OCSP response and its identifier.
 */
public interface OCSPRef extends XMLStructure {

  /** Returns the OCSP identifier. */
  OCSPIdentifier getOCSPIdentifier();

  /** Returns the digest algorithm and digest value of the referenced response, or null. */
  DigestAlgAndValue getDigestAlgAndValue();

  /** Dereferences the URI of the OCSP identifier and returns the response octets. */
  Data getDigestInputData(XMLCryptoContext context) throws XMLSignatureException;
}
