package iaik.xml.crypto.xades;

import java.security.cert.X509CRL;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an EncapsulatedCRLValue element of CRLValues.
 */
public interface EncapsulatedCRLValue extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the encapsulated CRL. */
  X509CRL getCRL();
}
