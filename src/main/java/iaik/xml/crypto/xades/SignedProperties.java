package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SignedProperties element.
 */
public interface SignedProperties extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the signed signature properties, or null. */
  SignedSignatureProperties getSignedSignatureProperties();

  /** Returns the signed data object properties, or null. */
  SignedDataObjectProperties getSignedDataObjectProperties();
}
