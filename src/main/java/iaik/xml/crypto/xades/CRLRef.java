package iaik.xml.crypto.xades;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Represents a CRLRef element: the digest of a CRL and its identifier.
 */
public interface CRLRef extends XMLStructure {

  /** Returns the digest algorithm and digest value of the referenced CRL. */
  DigestAlgAndValue getDigestAlgAndValue();

  /** Returns the CRL identifier, or null. */
  CRLIdentifier getCRLIdentifier();

  /** Dereferences the URI of the CRL identifier and returns the CRL octets. */
  Data getDigestInputData(XMLCryptoContext context) throws XMLSignatureException;
}
