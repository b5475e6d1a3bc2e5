package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the QualifyingProperties element.
 */
public interface QualifyingProperties extends XMLStructure {

  /** Returns the signed properties, or null. */
  SignedProperties getSignedProperties();

  /** Returns the unsigned properties, or null. */
  UnsignedProperties getUnsignedProperties();

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the value of the Target attribute (reference to the signature). */
  String getTarget();
}
