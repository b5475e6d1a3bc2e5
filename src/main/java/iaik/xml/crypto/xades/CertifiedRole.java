package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents a CertifiedRole element (an encapsulated attribute certificate).
 */
public interface CertifiedRole extends XMLStructure {

  /** Returns the DER encoding of the attribute certificate. */
  byte[] getAttributeCertificate();
}
