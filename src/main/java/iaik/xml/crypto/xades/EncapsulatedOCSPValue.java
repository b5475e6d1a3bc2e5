package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an EncapsulatedOCSPValue element of OCSPValues.
 */
public interface EncapsulatedOCSPValue extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the DER encoding of the encapsulated OCSPResponse. */
  byte[] getOCSPResponse();
}
