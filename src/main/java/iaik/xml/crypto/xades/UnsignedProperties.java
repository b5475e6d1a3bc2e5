package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the UnsignedProperties element.
 */
public interface UnsignedProperties extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the unsigned signature properties, or null. */
  UnsignedSignatureProperties getUnsignedSignatureProperties();

  /** Returns the unsigned data object properties, or null. */
  UnsignedDataObjectProperties getUnsignedDataObjectProperties();
}
